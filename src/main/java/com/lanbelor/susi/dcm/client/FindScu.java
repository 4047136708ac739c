/*
 * Runs a C-FIND query on an open association without waiting: doFind sends the request with this
 * object as the DIMSE listener and returns. Responses arrive in dimseReceived, which passes each
 * pending match to the FindListener and ends with finished or warnErrorStatus. msgId and pcId are
 * recorded so cancel can stop the query, and after cancel, later pending matches are dropped.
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
import org.dcm4che.dict.Status;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.Association;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.DimseListener;
import org.dcm4che.net.PresContext;

public class FindScu extends BaseScu implements DimseListener {

	private FindListener findListener;

	public FindScu(String affectedSOPClass, List<PresentationContext> presContexts, FindListener findListener, STL stl) {
		super(affectedSOPClass,presContexts,stl);
		this.findListener = findListener;
	}

	public void doFind(Dataset requestDataset) throws InterruptedException, IOException, Exception {
		// dcme is set only by openAssoc, so this catches a find issued before open.
		if (this.dcme == null)
			throw new Exception("aeData is null - open not called ?");

		stl.trace("FindScu doFind to: " + this.dcme.buildCfgHierarchyInfo());
		stl.addContent(STLLevel.TRACE,new STLContentDcmDataset(requestDataset,"request Dataset"));

		// Returns at once; each response is delivered to dimseReceived as it arrives.
		this.actAssoc.invoke(makeFindRQ(requestDataset), this);
	}

	private Dimse makeFindRQ(Dataset ds) throws Exception {
		Association ass = this.actAssoc.getAssociation();
		// The context is picked by affectedSOPClass; the dataset's SOP Class UID only feeds the
		// error text.
		PresContext presCtx = checkAcceptedPCs(ass, ds.getString(Tags.SOPClassUID));

		Command cmd = dicomObjFac.newCommand();
		// A fresh message ID from the association, kept so cancel can target this query.
		this.msgId = ass.nextMsgID();
		// priority 0 = medium
		cmd.initCFindRQ(msgId, this.affectedSOPClass, 0);
		this.pcId = presCtx.pcid();

		return assocFac.newDimse(pcId, cmd, ds);
	}

	public void setFindListener(FindListener findListener) {
		this.findListener=findListener;
	}


	@Override
	public void dimseReceived(Association association, Dimse dimse) {
		try {
			Command command = dimse.getCommand();
			// Each pending response carries one match, while the final non-pending response
			// carries only the status.
			if (command.isPending()) {
				if (!canceled) {
					Dataset ds = dimse.getDataset();
					stl.addContent(STLLevel.TRACE,new STLContentDcmDataset(ds,"received Dataset"));
					findListener.pendingResult(ds);
				} else {
					stl.debug("FindScu Find cancelled");
				}
			} else {
				int status = dimseStatus(dimse,stl);
				if (status == Status.Success)
					findListener.finished();
				else
					findListener.warnErrorStatus(association, dimse);
			}
		} catch (Exception e) {
			// Exceptions, including any thrown by the listener, are printed and not rethrown.
			e.printStackTrace();
		}
	}

}
