/*
 * Sends a C-MOVE request on an open association, asking the peer to send matching instances to the
 * AE title moveAET. The call blocks until the response future completes and returns that
 * response's status. msgId and pcId are recorded so cancel can address the move.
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

public class MoveScu extends BaseScu {

	public MoveScu(String affectedSOPClass, List<PresentationContext> presContexts, STL stl) {
		super(affectedSOPClass,presContexts,stl);
	}

	public int doMove(Dataset requestDataset, String moveAET) throws InterruptedException, IOException, Exception {
		// dcme is set only by openAssoc, so this catches a move issued before open.
		if (this.dcme == null)
			throw new Exception("aeData is null - open not called ?");

		stl.trace("MoveScu doMove to: " + this.dcme.buildCfgHierarchyInfo());
		stl.addContent(STLLevel.TRACE,new STLContentDcmDataset(requestDataset,"request Dataset"));

		FutureRSP rsp = this.actAssoc.invoke(makeMoveRQ(requestDataset, moveAET));
		Dimse dimse = rsp.get();
		// The status is logged and returned as is; success is not enforced here.
		return dimseStatus(dimse,stl);
	}

	private Dimse makeMoveRQ(Dataset ds, String moveAET) throws Exception {
		Association ass = this.actAssoc.getAssociation();
		// The context is chosen by affectedSOPClass; the dataset's SOP Class UID only names the
		// error.
		PresContext presCtx = checkAcceptedPCs(ass, ds.getString(Tags.SOPClassUID));

		Command cmd = dicomObjFac.newCommand();
		msgId = ass.nextMsgID();
		// priority 0 = medium
		cmd.initCMoveRQ(this.msgId, this.affectedSOPClass, 0, moveAET);

		this.pcId = presCtx.pcid();

		return assocFac.newDimse(pcId, cmd, ds);
	}
}
