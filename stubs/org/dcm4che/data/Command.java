/* Stand-in for dcm4che 1.x, which no registry reachable here serves: a DIMSE command set, always
 * encoded in Implicit VR Little Endian. */
package org.dcm4che.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.dcm4che.dict.UIDs;
import org.dcm4che.dict.VR;

public class Command extends Dataset {

	private static final int AffectedSOPClassUID = 0x00000002, RequestedSOPClassUID = 0x00000003,
			CommandField = 0x00000100, MessageID = 0x00000110, MessageIDBeingRespondedTo = 0x00000120,
			MoveDestination = 0x00000600, Priority = 0x00000700, CommandDataSetType = 0x00000800,
			Status = 0x00000900, AffectedSOPInstanceUID = 0x00001000, RequestedSOPInstanceUID = 0x00001001,
			EventTypeID = 0x00001002, ActionTypeID = 0x00001008;

	private Command init(int field, int msgID, String cuid, String iuid) {
		putXX(CommandField, VR.US, "" + field);
		putXX(MessageID, VR.US, "" + msgID);
		putXX(CommandDataSetType, VR.US, "257");
		if (cuid != null)
			putXX(AffectedSOPClassUID, VR.UI, cuid);
		if (iuid != null)
			putXX(AffectedSOPInstanceUID, VR.UI, iuid);
		return this;
	}

	public Command initCEchoRQ(int msgID) {
		return init(0x0030, msgID, UIDs.Verification, null);
	}

	public Command initCStoreRQ(int msgID, String cuid, String iuid, int priority) {
		return init(0x0001, msgID, cuid, iuid).putPriority(priority);
	}

	public Command initCFindRQ(int msgID, String cuid, int priority) {
		return init(0x0020, msgID, cuid, null).putPriority(priority);
	}

	public Command initCMoveRQ(int msgID, String cuid, int priority, String moveDest) {
		putXX(MoveDestination, VR.AE, moveDest);
		return init(0x0021, msgID, cuid, null).putPriority(priority);
	}

	public Command initCCancelRQ(int msgID) {
		putXX(CommandField, VR.US, "" + 0x0FFF);
		putXX(MessageIDBeingRespondedTo, VR.US, "" + msgID);
		putXX(CommandDataSetType, VR.US, "257");
		return this;
	}

	public Command initNActionRQ(int msgID, String cuid, String iuid, int actionTypeID) {
		init(0x0130, msgID, null, null);
		putXX(RequestedSOPClassUID, VR.UI, cuid);
		putXX(RequestedSOPInstanceUID, VR.UI, iuid);
		putXX(ActionTypeID, VR.US, "" + actionTypeID);
		return this;
	}

	public Command initNEventReportRQ(int msgID, String cuid, String iuid, int eventTypeID) {
		init(0x0100, msgID, cuid, iuid);
		putXX(EventTypeID, VR.US, "" + eventTypeID);
		return this;
	}

	private Command putPriority(int priority) {
		putXX(Priority, VR.US, "" + priority);
		return this;
	}

	public int getStatus() {
		return getInt(Status, -1);
	}

	public boolean isPending() {
		int status = getStatus();
		return status == 0xFF00 || status == 0xFF01;
	}

	public boolean isResponse() {
		return (getInt(CommandField, 0) & 0x8000) != 0;
	}

	public int getMessageID() {
		return getInt(MessageID, -1);
	}

	public int getMessageIDToBeingRespondedTo() {
		return getInt(MessageIDBeingRespondedTo, -1);
	}

	public boolean hasDataset() {
		return getInt(CommandDataSetType, 0x0101) != 0x0101;
	}

	public void setHasDataset(boolean hasDataset) {
		putXX(CommandDataSetType, VR.US, hasDataset ? "0" : "257");
	}

	public String cmdFieldAsString() {
		int field = getInt(CommandField, 0);
		String name = switch (field & 0x7FFF) {
		case 0x0001 -> "C_STORE";
		case 0x0020 -> "C_FIND";
		case 0x0021 -> "C_MOVE";
		case 0x0030 -> "C_ECHO";
		case 0x0100 -> "N_EVENT_REPORT";
		case 0x0130 -> "N_ACTION";
		case 0x0FFF -> "C_CANCEL";
		default -> "0x" + Integer.toHexString(field & 0x7FFF);
		};
		return name + ((field & 0x8000) != 0 ? "_RSP" : "_RQ");
	}

	/** The command set with its group length, in Implicit VR Little Endian. */
	public byte[] encode() throws IOException {
		DcmEncodeParam ivr = DcmEncodeParam.valueOf(UIDs.ImplicitVRLittleEndian);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		subSet(0x00000001, -1).writeDataset(out, ivr);
		putXX(0x00000000, VR.UL, "" + out.size());
		out.reset();
		writeDataset(out, ivr);
		return out.toByteArray();
	}
}
