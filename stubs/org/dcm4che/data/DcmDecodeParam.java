/* Stand-in for dcm4che 1.x, which no registry reachable here serves: how a little endian
 * transfer syntax encodes a data set. */
package org.dcm4che.data;

public class DcmDecodeParam {

	public final boolean explicitVR;
	public final boolean encapsulated;

	DcmDecodeParam(boolean explicitVR, boolean encapsulated) {
		this.explicitVR = explicitVR;
		this.encapsulated = encapsulated;
	}
}
