/* Stand-in for dcm4che 1.x, which no registry reachable here serves: the UIDs that the jobs use. */
package org.dcm4che.dict;

public final class UIDs {

	public static final String Verification = "1.2.840.10008.1.1",
			ImplicitVRLittleEndian = "1.2.840.10008.1.2",
			ExplicitVRLittleEndian = "1.2.840.10008.1.2.1",
			StorageCommitmentPushModel = "1.2.840.10008.1.20.1",
			StorageCommitmentPushModelSOPInstance = "1.2.840.10008.1.20.1.1",
			SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7",
			PatientRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.1.1",
			PatientRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.1.2",
			StudyRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.2.1",
			StudyRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.2.2";
}
