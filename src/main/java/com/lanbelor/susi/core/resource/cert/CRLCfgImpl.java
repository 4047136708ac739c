/*
 * Loads one X.509 CRL from a file, once, at construction, closes the file, and answers revocation
 * checks against that list.
 */
package com.lanbelor.susi.core.resource.cert;

import com.lanbelor.config.interfaces.security.CRLCfg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * A CRL read from a PEM or DER file.
 */
public class CRLCfgImpl implements CRLCfg {

	private final X509CRL crl;

	public CRLCfgImpl(String file) throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(file)) {
			// generateCRL accepts PEM or DER. Input that isn't a CRL throws CRLException, which is
			// a GeneralSecurityException.
			crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		}
	}

	public boolean isRevoked(X509Certificate cert) {
		return crl.isRevoked(cert);
	}

	public X509CRL getCRL() {
		return crl;
	}
}
