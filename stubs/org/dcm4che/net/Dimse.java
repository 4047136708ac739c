/* Stand-in for dcm4che 1.x, which no registry reachable here serves: a DIMSE message, its command
 * and its data set or data source. */
package org.dcm4che.net;

import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;

public class Dimse {

	final int pcid;
	private final Command cmd;
	private final Dataset ds;
	private final DataSource src;

	Dimse(int pcid, Command cmd, Dataset ds, DataSource src) {
		this.pcid = pcid;
		this.cmd = cmd;
		this.ds = ds;
		this.src = src;
	}

	public Command getCommand() {
		return cmd;
	}

	public Dataset getDataset() {
		return ds;
	}

	void writeData(OutputStream out, String tsUID) throws IOException {
		if (src != null)
			src.writeTo(out, tsUID);
		else
			ds.writeDataset(out, DcmEncodeParam.valueOf(tsUID));
	}

	@Override
	public String toString() {
		return cmd.cmdFieldAsString() + " pc " + pcid + "\n" + cmd + (ds == null ? "" : ds);
	}
}
