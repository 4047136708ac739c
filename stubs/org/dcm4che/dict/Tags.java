/* Stand-in for dcm4che 1.x, which no registry reachable here serves: the tags in use. */
package org.dcm4che.dict;

public final class Tags {

	public static final int TransferSyntaxUID = 0x00020010, SOPClassUID = 0x00080016,
			SOPInstanceUID = 0x00080018, StudyDate = 0x00080020, QueryRetrieveLevel = 0x00080052,
			ReferencedSOPClassUID = 0x00081150, ReferencedSOPInstanceUID = 0x00081155,
			TransactionUID = 0x00081195, FailureReason = 0x00081197, FailedSOPSequence = 0x00081198,
			ReferencedSOPSequence = 0x00081199, PatientName = 0x00100010, PatientID = 0x00100020,
			StudyInstanceUID = 0x0020000D, SeriesInstanceUID = 0x0020000E, PixelData = 0x7FE00010,
			Item = 0xFFFEE000, ItemDelimitationItem = 0xFFFEE00D, SeqDelimitationItem = 0xFFFEE0DD;
}
