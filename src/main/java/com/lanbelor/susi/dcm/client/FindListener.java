package com.lanbelor.susi.dcm.client;

import org.dcm4che.data.Dataset;
import org.dcm4che.net.Association;
import org.dcm4che.net.Dimse;

/**
 * Callback for C-FIND: one call per pending match, then finished on success or warnErrorStatus for
 * any other final status.
 */
public interface FindListener {
	void pendingResult(Dataset ds);

	void finished();

	void warnErrorStatus(Association association, Dimse dimse);
}
