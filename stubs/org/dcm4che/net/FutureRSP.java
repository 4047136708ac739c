/* Stand-in for dcm4che 1.x, which no registry reachable here serves: the final response to a
 * request, waited for up to the DIMSE timeout. */
package org.dcm4che.net;

import java.io.IOException;

public class FutureRSP implements DimseListener {

	private final long timeout;
	private Dimse rsp;
	private boolean closed;

	FutureRSP(long timeout) {
		this.timeout = timeout;
	}

	public synchronized void dimseReceived(Association assoc, Dimse dimse) {
		if (!dimse.getCommand().isPending()) {
			rsp = dimse;
			notifyAll();
		}
	}

	synchronized void close() {
		closed = true;
		notifyAll();
	}

	public synchronized Dimse get() throws InterruptedException, IOException {
		long end = System.currentTimeMillis() + timeout;
		for (long left = timeout; rsp == null && !closed && left > 0; left = end - System.currentTimeMillis())
			wait(left);
		if (rsp == null)
			throw new IOException(closed ? "association closed before the response" : "no response in " + timeout + " ms");
		return rsp;
	}
}
