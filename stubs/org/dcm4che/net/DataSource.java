/* Stand-in for dcm4che 1.x, which no registry reachable here serves: a data set that writes
 * itself in the accepted transfer syntax when its DIMSE is sent. */
package org.dcm4che.net;

import java.io.IOException;
import java.io.OutputStream;

public interface DataSource {

	void writeTo(OutputStream out, String tsUID) throws IOException;
}
