/* Stand-in for dcm4che 1.x, which no registry reachable here serves: the DIMSE statuses that the
 * peers answer with. */
package org.dcm4che.dict;

public final class Status {

	public static final int Success = 0x0000, Warning = 0x0001, ProcessingFailure = 0x0110,
			NoSuchObjectInstance = 0x0112, NoSuchSOPClass = 0x0118, OutOfResources = 0xA700,
			MoveDestinationUnknown = 0xA801, IdentifierDoesNotMatchSOPClass = 0xA900,
			UnableToProcess = 0xC000, Cancel = 0xFE00, Pending = 0xFF00, PendingWarning = 0xFF01;
}
