/*
 * Sends a verification (C-ECHO) request on an already opened association and reports whether the
 * peer answered with success.
 */
package com.lanbelor.susi.dcm.client;

import com.lanbelor.susi.core.resource.dcm.PresentationContext;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.Association;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.dcm4che.net.PresContext;

public class EchoScu extends BaseScu {

	public EchoScu(String affectedSOPClass, List<PresentationContext> presContexts, STL stl) {
		super(affectedSOPClass,presContexts,stl);
	}

	public boolean sendEcho() throws Exception {
		FutureRSP rsp = this.actAssoc.invoke(makeEchoRQ());
		int status = dimseStatus(rsp.get(),stl);
		return status == Status.Success;
	}

	public Dimse makeEchoRQ() throws Exception {
		Association ass = this.actAssoc.getAssociation();
		// The context is chosen by the constructor's affectedSOPClass; Verification only names the
		// error.
		PresContext presCtx = checkAcceptedPCs(ass,UIDs.Verification);
		Command echoRQCmd = dicomObjFac.newCommand();
		// Message ID is fixed at 1, and msgId and pcId are left unchanged, so cancel does not
		// address an echo.
		echoRQCmd.initCEchoRQ(1);
		return assocFac.newDimse(presCtx.pcid(), echoRQCmd);
	}
}
