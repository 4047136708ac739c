/* Stand-in for dcm4che 1.x, which no registry reachable here serves: a PDU of the DICOM upper
 * layer, its type and body. */
package org.dcm4che.net;

import java.io.ByteArrayOutputStream;

public class PDU {

	final int type;
	final byte[] body;

	PDU(int type, byte[] body) {
		this.type = type;
		this.body = body;
	}

	/** An item or sub-item: type, reserved byte, 2-byte big endian length, value. */
	static void item(ByteArrayOutputStream out, int type, byte[] value) {
		out.write(type);
		out.write(0);
		out.write(value.length >> 8);
		out.write(value.length);
		out.writeBytes(value);
	}

	@Override
	public String toString() {
		if (type == 3)
			return "A-ASSOCIATE-RJ result=" + body[1] + " source=" + body[2] + " reason=" + body[3];
		if (type == 7)
			return "A-ABORT source=" + body[2] + " reason=" + body[3];
		return "PDU type " + type + ", " + body.length + " bytes";
	}
}
