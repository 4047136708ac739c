/* Stand-in for dcm4che 1.x, which no registry reachable here serves. */
package org.dcm4che.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class AssociationFactory {

	private static final AssociationFactory instance = new AssociationFactory();

	public static AssociationFactory getInstance() {
		return instance;
	}

	public Association newRequestor(Socket socket) throws IOException {
		return new Association(socket);
	}

	public AAssociateRQ newAAssociateRQ() {
		return new AAssociateRQ();
	}

	public PresContext newPresContext(int pcid, String asuid, String[] tsuids) {
		return new PresContext(pcid, 0, asuid, tsuids);
	}

	/** The SOP Class Extended Negotiation sub-item (type 0x56) for the A-ASSOCIATE-RQ. */
	public byte[] newExtNegotiation(String asuid, byte[] info) {
		ByteArrayOutputStream value = new ByteArrayOutputStream(), item = new ByteArrayOutputStream();
		value.write(asuid.length() >> 8);
		value.write(asuid.length());
		value.writeBytes(asuid.getBytes(ISO_8859_1));
		value.writeBytes(info);
		PDU.item(item, 0x56, value.toByteArray());
		return item.toByteArray();
	}

	/** The listener gets the requests that the peer sends; null ignores them. */
	public ActiveAssociation newActiveAssociation(Association assoc, DimseListener requestListener) {
		return new ActiveAssociation(assoc, requestListener);
	}

	public Dimse newDimse(int pcid, Command cmd) {
		return new Dimse(pcid, cmd, null, null);
	}

	public Dimse newDimse(int pcid, Command cmd, Dataset ds) {
		cmd.setHasDataset(true);
		return new Dimse(pcid, cmd, ds, null);
	}

	public Dimse newDimse(int pcid, Command cmd, DataSource src) {
		cmd.setHasDataset(true);
		return new Dimse(pcid, cmd, null, src);
	}
}
