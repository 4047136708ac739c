/* Stand-in for dcm4che 1.x, which no registry reachable here serves: the parameters of a transfer
 * syntax for writing. */
package org.dcm4che.data;

import org.dcm4che.dict.UIDs;

public class DcmEncodeParam extends DcmDecodeParam {

	private DcmEncodeParam(boolean explicitVR, boolean encapsulated) {
		super(explicitVR, encapsulated);
	}

	/** Implicit or Explicit VR Little Endian, or an encapsulated (compressed) syntax. */
	public static DcmEncodeParam valueOf(String tsuid) {
		if (UIDs.ImplicitVRLittleEndian.equals(tsuid))
			return new DcmEncodeParam(false, false);
		if (UIDs.ExplicitVRLittleEndian.equals(tsuid))
			return new DcmEncodeParam(true, false);
		if (tsuid.equals("1.2.840.10008.1.2.2") || tsuid.equals("1.2.840.10008.1.2.1.99"))
			throw new IllegalArgumentException("transfer syntax not supported: " + tsuid);
		return new DcmEncodeParam(true, true);
	}
}
