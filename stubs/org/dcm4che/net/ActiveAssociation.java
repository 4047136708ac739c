/* Stand-in for dcm4che 1.x, which no registry reachable here serves: an accepted association with
 * a reader thread that hands each response to the listener of its message ID, and each request
 * from the peer to the request listener. */
package org.dcm4che.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmParser;
import org.dcm4che.dict.UIDs;

public class ActiveAssociation {

	private final Association assoc;
	private final DimseListener requestListener;
	private final Map<Integer, DimseListener> listeners = new ConcurrentHashMap<>();
	private final Thread reader = new Thread(this::read, "DIMSE reader");

	ActiveAssociation(Association assoc, DimseListener requestListener) {
		this.assoc = assoc;
		this.requestListener = requestListener;
	}

	public Association getAssociation() {
		return assoc;
	}

	public void start() {
		reader.setDaemon(true);
		reader.start();
	}

	public FutureRSP invoke(Dimse rq) throws IOException {
		FutureRSP rsp = new FutureRSP(assoc.dimseTimeout);
		invoke(rq, rsp);
		return rsp;
	}

	/** The listener gets every response to rq, the pending ones included. */
	public void invoke(Dimse rq, DimseListener listener) throws IOException {
		listeners.put(rq.getCommand().getMessageID(), listener);
		assoc.write(rq);
	}

	/** A-RELEASE-RQ, after the outstanding responses when waitOnRSP; the socket is closed at the
	 * A-RELEASE-RP or after soCloseDelay. */
	public void release(boolean waitOnRSP) throws Exception {
		for (long end = System.currentTimeMillis() + assoc.dimseTimeout; waitOnRSP && !listeners.isEmpty()
				&& reader.isAlive() && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		try {
			assoc.writePDU(5, new byte[4]);
			reader.join(Math.max(1, assoc.soCloseDelay));
		} finally {
			assoc.socket.close();
		}
	}

	private void read() {
		ByteArrayOutputStream cmd = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		Command command = null;
		try {
			PDU pdu;
			for (pdu = assoc.readPDU(); pdu.type == 4; pdu = assoc.readPDU()) {
				byte[] b = pdu.body;
				for (int i = 0, len; i < b.length; i += 4 + len) {
					len = ByteBuffer.wrap(b).getInt(i);
					int pcid = b[i + 4] & 0xFF, control = b[i + 5];
					((control & 1) != 0 ? cmd : data).write(b, i + 6, len - 2);
					if ((control & 2) == 0)
						continue;
					if ((control & 1) != 0) {
						command = new Command();
						parse(cmd, command, UIDs.ImplicitVRLittleEndian);
						if (command.hasDataset())
							continue;
					}
					Dataset ds = command.hasDataset() ? new Dataset() : null;
					if (ds != null)
						parse(data, ds, assoc.transferSyntax(pcid));
					dispatch(new Dimse(pcid, command, ds, null));
				}
			}
			if (pdu.type == 5) // A-RELEASE-RQ from the peer; an RP or an abort just ends
				assoc.writePDU(6, new byte[4]);
		} catch (IOException e) {
			// the peer closed or aborted
		} finally {
			try {
				assoc.socket.close();
			} catch (IOException e) {
			}
			for (DimseListener l : listeners.values())
				if (l instanceof FutureRSP)
					((FutureRSP) l).close();
		}
	}

	private static void parse(ByteArrayOutputStream bytes, Dataset into, String tsuid) throws IOException {
		new DcmParser(new ByteArrayInputStream(bytes.toByteArray()), into).parseDataset(DcmEncodeParam.valueOf(tsuid), -1);
		bytes.reset();
	}

	private void dispatch(Dimse dimse) {
		Command c = dimse.getCommand();
		if (!c.isResponse()) {
			if (requestListener != null)
				requestListener.dimseReceived(assoc, dimse);
			return;
		}
		int id = c.getMessageIDToBeingRespondedTo();
		DimseListener l = c.isPending() ? listeners.get(id) : listeners.remove(id);
		if (l != null)
			l.dimseReceived(assoc, dimse);
	}
}
