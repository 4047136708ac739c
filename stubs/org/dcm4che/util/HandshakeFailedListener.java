/* Stand-in for dcm4che 1.x, which no registry reachable here serves. */
package org.dcm4che.util;

import java.net.Socket;

public interface HandshakeFailedListener {

	void handshakeFailed(Socket socket, Exception e);
}
