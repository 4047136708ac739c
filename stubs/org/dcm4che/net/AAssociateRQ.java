/* Stand-in for dcm4che 1.x, which no registry reachable here serves: the A-ASSOCIATE-RQ PDU. */
package org.dcm4che.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class AAssociateRQ extends PDU {

	static final String IMPL_CLASS_UID = "2.25.157963842133962574117204339264530946331";

	private String called, calling;
	final List<PresContext> presContexts = new ArrayList<>();
	private final List<byte[]> extNegotiations = new ArrayList<>();

	AAssociateRQ() {
		super(1, null);
	}

	public void setCalledAET(String called) {
		this.called = called;
	}

	public void setCallingAET(String calling) {
		this.calling = calling;
	}

	public int nextPCID() {
		return presContexts.size() * 2 + 1;
	}

	public void addPresContext(PresContext pc) {
		presContexts.add(pc);
	}

	/** An SOP Class Extended Negotiation sub-item from AssociationFactory. */
	public void addExtNegotiation(byte[] subItem) {
		extNegotiations.add(subItem);
	}

	byte[] encode(int maxPduLength) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0, 1, 0, 0 }); // protocol version 1
		out.write(String.format("%-16.16s%-16.16s", called, calling).getBytes(ISO_8859_1));
		out.write(new byte[32]);
		item(out, 0x10, "1.2.840.10008.3.1.1.1".getBytes(ISO_8859_1)); // application context
		for (PresContext pc : presContexts) {
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(new byte[] { (byte) pc.pcid, 0, 0, 0 });
			item(p, 0x30, pc.abstractSyntax.getBytes(ISO_8859_1));
			for (String ts : pc.tsuids)
				item(p, 0x40, ts.getBytes(ISO_8859_1));
			item(out, 0x20, p.toByteArray());
		}
		ByteArrayOutputStream user = new ByteArrayOutputStream();
		item(user, 0x51, ByteBuffer.allocate(4).putInt(maxPduLength).array());
		item(user, 0x52, IMPL_CLASS_UID.getBytes(ISO_8859_1));
		for (byte[] ext : extNegotiations)
			user.write(ext);
		item(out, 0x50, user.toByteArray());
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return "A-ASSOCIATE-RQ " + calling + " -> " + called + " " + presContexts + ", "
				+ extNegotiations.size() + " extended negotiation(s)";
	}
}
