/* Stand-in for dcm4che 1.x, which no registry reachable here serves: the A-ASSOCIATE-AC PDU. */
package org.dcm4che.net;

import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class AAssociateAC extends PDU {

	final List<PresContext> presContexts = new ArrayList<>();
	int maxPduLength;

	AAssociateAC(byte[] body) {
		super(2, body);
		// items follow version, reserved, called and calling AET and 32 reserved bytes
		for (int i = 68; i + 4 <= body.length; i += 4 + u16(i + 2)) {
			if (body[i] == 0x21) // presentation context: id, result, transfer syntax sub-item
				presContexts.add(new PresContext(body[i + 4] & 0xFF, body[i + 6], null,
						new String(body, i + 12, u16(i + 10), ISO_8859_1).trim()));
			if (body[i] == 0x50) // user information: maximum length sub-item
				for (int j = i + 4; j < i + 4 + u16(i + 2); j += 4 + u16(j + 2))
					if (body[j] == 0x51)
						maxPduLength = u16(j + 4) << 16 | u16(j + 6);
		}
	}

	private int u16(int off) {
		return (body[off] & 0xFF) << 8 | body[off + 1] & 0xFF;
	}

	@Override
	public String toString() {
		return "A-ASSOCIATE-AC " + presContexts + " max PDU length " + maxPduLength;
	}
}
