/* Stand-in for dcm4che 1.x, which no registry reachable here serves: the requestor's side of the
 * DICOM upper layer on a socket: association negotiation, PDUs, and DIMSE messages as P-DATA-TF
 * split at the peer's maximum PDU length. */
package org.dcm4che.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Association {

	static final int MAX_PDU_LENGTH = 16384;

	final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	int acTimeout, dimseTimeout, soCloseDelay;
	private AAssociateRQ rq;
	private AAssociateAC ac;
	private int msgID;
	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	Association(Socket socket) throws IOException {
		this.socket = socket;
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	public void setAcTimeout(int ms) {
		acTimeout = ms;
	}

	public void setDimseTimeout(int ms) {
		dimseTimeout = ms;
	}

	public void setSoCloseDelay(int ms) {
		soCloseDelay = ms;
	}

	/** Sends the request and returns the answer: AAssociateAC, or the reject or abort PDU. */
	public PDU connect(AAssociateRQ rq) throws IOException {
		this.rq = rq;
		writePDU(1, rq.encode(MAX_PDU_LENGTH));
		socket.setSoTimeout(acTimeout);
		PDU pdu = readPDU();
		socket.setSoTimeout(0);
		if (pdu instanceof AAssociateAC)
			ac = (AAssociateAC) pdu;
		else
			socket.close();
		return pdu;
	}

	PDU readPDU() throws IOException {
		byte[] h = in.readNBytes(6);
		if (h.length < 6)
			throw new EOFException("connection closed by the peer");
		byte[] body = in.readNBytes(ByteBuffer.wrap(h).getInt(2));
		return h[0] == 2 ? new AAssociateAC(body) : new PDU(h[0], body);
	}

	synchronized void writePDU(int type, byte[] body) throws IOException {
		out.write(ByteBuffer.allocate(6).put((byte) type).put((byte) 0).putInt(body.length).array());
		out.write(body);
		out.flush();
	}

	/** The accepted context for the abstract syntax with that transfer syntax, or null. */
	public PresContext getAcceptedPresContext(String asuid, String tsuid) {
		for (PresContext offered : rq.presContexts)
			if (offered.abstractSyntax.equals(asuid))
				for (PresContext answer : ac.presContexts)
					if (answer.pcid == offered.pcid && answer.result == 0 && answer.tsuids[0].equals(tsuid))
						return answer;
		return null;
	}

	String transferSyntax(int pcid) throws IOException {
		for (PresContext answer : ac.presContexts)
			if (answer.pcid == pcid && answer.result == 0)
				return answer.tsuids[0];
		throw new IOException("presentation context " + pcid + " not accepted");
	}

	public synchronized int nextMsgID() {
		return ++msgID;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void putProperty(String key, Object value) {
		properties.put(key, value);
	}

	/** Sends the command, then the data set, each in PDVs that end with the last-fragment flag. */
	public synchronized void write(Dimse dimse) throws IOException {
		PDataTF cmd = new PDataTF(dimse.pcid, 1);
		cmd.write(dimse.getCommand().encode());
		cmd.send(true);
		if (dimse.getCommand().hasDataset()) {
			PDataTF data = new PDataTF(dimse.pcid, 0);
			dimse.writeData(data, transferSyntax(dimse.pcid));
			data.send(true);
		}
	}

	/** P-DATA-TF PDUs of one PDV each, filled up to the peer's maximum PDU length. */
	private class PDataTF extends OutputStream {

		private final int pcid, control;
		private final byte[] buf = new byte[(ac.maxPduLength == 0 ? MAX_PDU_LENGTH : ac.maxPduLength) - 6];
		private int n;

		PDataTF(int pcid, int control) {
			this.pcid = pcid;
			this.control = control;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				if (n == buf.length)
					send(false);
				int k = Math.min(len, buf.length - n);
				System.arraycopy(b, off, buf, n, k);
				n += k;
				off += k;
				len -= k;
			}
		}

		void send(boolean last) throws IOException {
			writePDU(4, ByteBuffer.allocate(n + 6).putInt(n + 2).put((byte) pcid)
					.put((byte) (control | (last ? 2 : 0))).put(buf, 0, n).array());
			n = 0;
		}
	}
}
