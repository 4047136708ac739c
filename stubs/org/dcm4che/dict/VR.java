/* Stand-in for dcm4che 1.x, which no registry reachable here serves: value representations as
 * their two characters in an int. */
package org.dcm4che.dict;

public final class VR {

	public static final int AE = 0x4145, CS = 0x4353, DA = 0x4441, LO = 0x4C4F, OB = 0x4F42,
			OW = 0x4F57, PN = 0x504E, SH = 0x5348, SQ = 0x5351, UI = 0x5549, UL = 0x554C, UN = 0x554E,
			US = 0x5553;

	public static String toString(int vr) {
		return "" + (char) (vr >> 8) + (char) (vr & 0xFF);
	}
}
