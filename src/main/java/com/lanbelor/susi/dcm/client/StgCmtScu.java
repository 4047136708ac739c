/*
 * Sends the two storage-commitment messages on an open association: N-ACTION to ask a peer to
 * commit instances, and N-EVENT-REPORT to report the commitment result. Both build the request on
 * the context accepted for affectedSOPClass and record msgId and pcId for cancel. Both block for
 * the response, log its status, and return the whole response DIMSE so callers can read status and
 * data.
 */
package com.lanbelor.susi.dcm.client;

import com.lanbelor.susi.core.resource.dcm.PresentationContext;
import com.lanbelor.susi.dcm.client.util.STLContentDcmDataset;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

import java.io.IOException;
import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.Association;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

public class StgCmtScu extends BaseScu {

	public StgCmtScu(String affectedSOPClass, List<PresentationContext> presContexts, STL stl) {
		super(affectedSOPClass,presContexts,stl);
	}

	public Dimse doNAction(Dataset requestDataset, String affectedSOPInstanceUID) throws InterruptedException, IOException, Exception {
		// dcme is set only by openAssoc, so this catches a request issued before open.
		if (this.dcme == null)
			throw new Exception("aeData is null - open not called ?");

		stl.trace("StgCmtScu doNAction to: " + this.dcme.buildCfgHierarchyInfo());
		stl.addContent(STLLevel.TRACE,new STLContentDcmDataset(requestDataset,"request Dataset"));

		FutureRSP rsp = this.actAssoc.invoke(makeNActionRQ(requestDataset, affectedSOPInstanceUID));

		Dimse dimse = rsp.get();
		// The status is only logged; a failure still returns normally, so the caller must check
		// the returned DIMSE.
		dimseStatus(dimse,stl);
		return dimse;
	}

	private Dimse makeNActionRQ(Dataset ds, String affectedSOPInstanceUID) throws Exception {
		Association ass = this.actAssoc.getAssociation();
		// The context is chosen by affectedSOPClass; the dataset's SOP Class UID only names the
		// error.
		PresContext presCtx = checkAcceptedPCs(ass, ds.getString(Tags.SOPClassUID));

		Command cmd = dicomObjFac.newCommand();
		this.msgId = ass.nextMsgID();
		// Action type 1 is the storage commitment request; affectedSOPInstanceUID becomes the
		// requested SOP instance.
		cmd.initNActionRQ(msgId,this.affectedSOPClass, affectedSOPInstanceUID, 1);

		this.pcId = presCtx.pcid();
 
		return assocFac.newDimse(pcId, cmd, ds);
	}

	public Dimse doNEventReport(Dataset requestDataset, String affectedSOPInstanceUID) throws InterruptedException, IOException, Exception {
		// dcme is set only by openAssoc, so this catches a report issued before open.
		if (this.dcme == null)
			throw new Exception("aeData is null - open not called ?");

		stl.trace("StgCmtScu doNEventReport to: " + this.dcme.buildCfgHierarchyInfo());
		stl.addContent(STLLevel.TRACE,new STLContentDcmDataset(requestDataset,"request Dataset"));

		FutureRSP rsp = this.actAssoc.invoke(makeNEventReportRQ(requestDataset, affectedSOPInstanceUID));
		Dimse dimse = rsp.get();
		// As with N-ACTION, a non-success status is logged but not thrown.
		dimseStatus(dimse,stl);
		return dimse;
	}

	private Dimse makeNEventReportRQ(Dataset ds, String affectedSOPInstanceUID) throws Exception {
		Association ass = this.actAssoc.getAssociation();
		PresContext presCtx = checkAcceptedPCs(ass, ds.getString(Tags.SOPClassUID));

		Command cmd = dicomObjFac.newCommand();
		
		// A fresh message ID, also kept so cancel can address this report.
		this.msgId = ass.nextMsgID();
		// Event type 1: all instances committed; 2: failures exist, the dataset holds the Failed
		// SOP Sequence (0008,1198).
		cmd.initNEventReportRQ(msgId, this.affectedSOPClass, affectedSOPInstanceUID, ds.contains(Tags.FailedSOPSequence) ? 2 : 1);

		this.pcId = presCtx.pcid();

		return assocFac.newDimse(pcId, cmd, ds);
	}
}
