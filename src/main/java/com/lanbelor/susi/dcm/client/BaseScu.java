/*
 * Shared base for DICOM service-class-user clients built on dcm4che. It opens one association to a
 * configured endpoint, negotiates presentation contexts, and gives subclasses helpers to build and
 * send DIMSE requests. openAssoc must run before any request, because actAssoc, dcme and the
 * negotiated contexts are set only there. Subclasses then pick an accepted context with
 * checkAcceptedPCs and record msgId and pcId, which cancel reuses. closeAssoc releases the
 * association once and clears isOpen, so the object can be opened again.
 */
package com.lanbelor.susi.dcm.client;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoDCM;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.susi.core.resource.dcm.PresentationContext;
import com.lanbelor.susi.dcm.client.util.DcmSrvSocketFac;
import com.lanbelor.susi.dcm.client.util.ProxyUtil;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Status;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.PDU;
import org.dcm4che.net.PresContext;

public abstract class BaseScu {

	/**
	 * Transfer syntaxes offered when no presentation context list is given: both little-endian
	 * variants, implicit first.
	 */
	protected static final String[] NATIVE_LE_TS = { UIDs.ImplicitVRLittleEndian,
      UIDs.ExplicitVRLittleEndian };

	/**
	 * Shared by all instances; every association, presentation context, command and DIMSE message
	 * here is created through these two factories.
	 */
	protected static final AssociationFactory assocFac = AssociationFactory.getInstance();
	protected static final DcmObjectFactory dicomObjFac = DcmObjectFactory.getInstance();

	protected ActiveAssociation actAssoc;
	protected DcmEndpointImpl dcme = null;
	protected PDU pdu = null;
	protected Association assoc = null;
	protected String calling = null;
	protected STL stl;
	/**
	 * Set by closeAssoc so a second close does nothing; reset to false at each open.
	 */
	private boolean isReleased = false;

	protected boolean canceled = false;
	protected boolean extendedNegociation = false;
	/**
	 * msgId and pcId are set by subclasses while building a request and reused by cancel to
	 * address that same request.
	 */
	protected int msgId;
	protected int pcId;
	protected String affectedSOPClass = "";
	protected List<PresentationContext> presContexts = null;

	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");

	/**
	 * Set only after the peer accepted and the active association started; guards against opening
	 * twice.
	 */
	private boolean isOpen = false;

	protected BaseScu(String affectedSOPClass, List<PresentationContext> presContexts, STL stl) {
		this.affectedSOPClass = affectedSOPClass;
		this.stl=stl;
		this.presContexts = presContexts;
		stl.trace("BaseScu created with SopClass: " + affectedSOPClass + " / " + ProxyUtil.nameForUID(affectedSOPClass));
	}

	public ActiveAssociation openAssoc(DcmEndpointImpl dcme, String calling, STL stl) throws Exception {
		// Uses the endpoint's configured called AE title as the called AET.
		return openAssoc(dcme,dcme.getCalledAET(),calling,stl);
	}

	public ActiveAssociation openAssoc(DcmEndpointImpl dcme, String called, String calling, STL stl) throws Exception {
		
		// A second call while open returns null, not the existing association, so callers needing
		// it must use actAssoc().
		if (isOpen) {
			stl.trace("BaseScu assoc already open to calledAET: " + dcme.getCalledAET() + "@" + dcme.host() + ":"
					+ dcme.port() + " do not open again");
			return null;
		}

		stl.trace("BaseScu open actAssoc to calledAET: " + dcme.getCalledAET() + "@" + dcme.host() + ":"
				+ dcme.port());

		// Checked before any field changes or socket creation, so a null calling AET leaves the
		// object untouched.
		if (calling == null) {
	    	throw new SException(SExceptionInfoDCM.SCU_CONNECT_ERROR,"callingAet is null");
		}

		isReleased = false;
		this.dcme = dcme;
		this.calling = calling;

		try {
			stl.trace("start new socket ...");
			Socket s = DcmSrvSocketFac.createClientSocket(dcme,stl);
			stl.trace("... end new socket");
			assoc = assocFac.newRequestor(s);
			// Timeouts come from endpoint attributes, with 5000, 600000 and 500 passed as fallback
			// values for accept, DIMSE and socket close delay.
			assoc.setAcTimeout(dcme.getAttrValInt("acTimeout", 5000));
			assoc.setDimseTimeout(dcme.getAttrValInt("dimseTimeout", 600000));
			assoc.setSoCloseDelay(dcme.getAttrValInt("soCloseDelay", 500));

			stl.trace("start connect ..");
			AAssociateRQ aAssocRq = createAAssociateRQ(dcme,called, calling);
			// Presentation contexts belong to the request itself, so they must be added before
			// connect sends it.
			addPresContextOfService(aAssocRq);
			stl.addContent(STLLevel.TRACE,new STLContentString(aAssocRq+"",aAssocRq.getClass().getSimpleName()));

			pdu = assoc.connect(aAssocRq);
			stl.trace("end connect");
			stl.addContent(STLLevel.TRACE,new STLContentString(pdu+"",pdu.getClass().getSimpleName()));

		} catch (Exception e) {
			// Any failure from socket creation through connect is wrapped with the cause kept;
			// dcme and calling are already updated, but isOpen stays false.
			String prompt = "Failed to connect to: " + dcme;
			throw new SException(SExceptionInfoDCM.SCU_CONNECT_ERROR,prompt,this.getClass().getSimpleName(),e);
		}

    	// connect returns the peer's reply PDU; anything other than an accept, such as a reject,
    	// is thrown as a connect error and leaves isOpen false.
    	if (!(pdu instanceof AAssociateAC)) {
			String prompt = "Association not accepted by aeData: " + dcme.buildCfgHierarchyInfo() + ":\n" + pdu;
			throw new SException(SExceptionInfoDCM.SCU_CONNECT_ERROR,prompt,this.getClass().getSimpleName());
    	}

		stl.debug("Association accepted by aeData: " + dcme);

		// No listener is passed; start must run before invoke, or requests sent later get no
		// response dispatch.
		actAssoc = assocFac.newActiveAssociation(assoc, null);
		this.actAssoc.start();

		isOpen = true;

		return actAssoc;
	}

	private AAssociateRQ createAAssociateRQ(DcmEndpointImpl dcme, String called, String calling) throws DcmServiceException {
		AAssociateRQ rq = assocFac.newAAssociateRQ();
		rq.setCalledAET(called);
		rq.setCallingAET(calling);
		return rq;
	}

	/**
	 * True only for the two UIDs listed in NATIVE_LE_TS.
	 */
	protected static boolean isNativeLittleEndianTS(String uid) {
		return UIDs.ExplicitVRLittleEndian.equals(uid) || UIDs.ImplicitVRLittleEndian.equals(uid);
	}

	/**
	 * Each configured entry becomes its own context with a fresh ID from nextPCID. A null list
	 * adds one context for affectedSOPClass with NATIVE_LE_TS, while an empty list adds none. With
	 * extendedNegociation set, each abstract syntax also gets an extended negotiation item holding
	 * the single byte 1.
	 */
	protected void addPresContextOfService(AAssociateRQ rq) {
		if (presContexts != null) {
			for (PresentationContext pc : presContexts) {
				rq.addPresContext(assocFac.newPresContext(rq.nextPCID(), pc.getKey(), pc.tsxAsArray()));
				if (extendedNegociation)
					rq.addExtNegotiation(assocFac.newExtNegotiation(pc.getKey(), new byte[] { 1 }));
			}
		} else {
			rq.addPresContext(assocFac.newPresContext(rq.nextPCID(), affectedSOPClass, NATIVE_LE_TS));
			if (extendedNegociation)
				rq.addExtNegotiation(assocFac.newExtNegotiation(affectedSOPClass, new byte[] { 1 }));
		}
	}

	/**
	 * The lookup uses affectedSOPClass; sopClassUID only appears in the error text. Example: if
	 * the peer accepted the class only with Implicit VR, the first lookup returns null and the
	 * second finds it; with neither, an Exception is thrown.
	 */
	protected PresContext checkAcceptedPCs(Association ass, String sopClassUID) throws Exception {

		// prefer Explicit VR Little Endian, fall back to Implicit VR Little Endian
		PresContext presCtx = ass.getAcceptedPresContext(this.affectedSOPClass, UIDs.ExplicitVRLittleEndian);
		if (presCtx == null) {
			presCtx = ass.getAcceptedPresContext(this.affectedSOPClass, UIDs.ImplicitVRLittleEndian);
			if (presCtx == null) 
				throw new Exception("No Presentation Context for " + sopClassUID + " accepted ..");
		}

		return presCtx;
	}

	/**
	 * Needs an open association and a request that already set msgId and pcId. canceled is set
	 * first, which FindScu reads to drop pending matches. A C-CANCEL-RQ for msgId is then written
	 * on pcId without waiting for any reply.
	 */
	public void cancel() throws Exception {
		stl.debug("BaseScu cancelled .. aeData > " + dcme.buildCfgHierarchyInfo());
		canceled = true;
		Command cmd = dicomObjFac.newCommand();
		cmd.initCCancelRQ(msgId);
		Dimse ccancelrq = assocFac.newDimse(pcId, cmd);
		actAssoc.getAssociation().write(ccancelrq);
	}

	/**
	 * Synchronized together with the isReleased check, so concurrent calls release only once.
	 * isReleased is set before release, so a failed release is not retried. Errors are printed to
	 * stderr, not thrown, and the call then pauses 10 ms.
	 */
	public synchronized void closeAssoc() {
		if (!isReleased) {
			try {
				sout("BaseScu release actAssoc > " + this.actAssoc);
				this.isReleased = true;

				if (this.actAssoc != null) {
					this.actAssoc.release(true);
				}

				isOpen = false;

				// wait 10 ms ..
				Thread.sleep(10);
			}
			catch (Exception e) {
				sout("Error release actAssoc > " + this.actAssoc);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The status is read from the response command. Success logs at debug; any other value logs a
	 * warning with its name plus the whole DIMSE at error level. The status is returned unchanged
	 * for the caller to judge.
	 */
	protected int dimseStatus(Dimse dimse, STL stl) {
		int status = dimse.getCommand().getStatus();
		if (status == Status.Success) {
			stl.debug(this.getClass().getSimpleName() + " status success");
		} else {
			stl.warn(this.getClass().getSimpleName() + " status not success: " + status + " - "
					+ ProxyUtil.nameForStatus(status));
			stl.error(new STLContentString(dimse+"",dimse.getCommand().cmdFieldAsString()));
		}
		return status;
	}

	public ActiveAssociation actAssoc() {
		return this.actAssoc;
	}

	public boolean isReleased() {
		return isReleased;
	}

	public DcmEndpointImpl getAeData() {
		return dcme;
	}

	public String getCalling() {
		return calling;
	}

	public static AssociationFactory getAssocFac() {
		return assocFac;
	}

	public static DcmObjectFactory getDicomObjectFac() {
		return dicomObjFac;
	}

	/**
	 * Writes to standard output with an HH:mm:ss,SSS prefix taken from this instance's formatter.
	 */
	protected void sout(String s) {
		System.out.println(timeStamp() + " " + s);
	}

	private String timeStamp() {
		return sdf.format(new Date());
	}

	public boolean isOpen() {
		return isOpen;
	}

	public boolean isExtendedNegociation() {
		return extendedNegociation;
	}

	public void setExtendedNegociation(boolean extendedNegociation) {
		this.extendedNegociation = extendedNegociation;
	}
}
