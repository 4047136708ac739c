/*
 * Lets a TLS peer check a certificate against a revocation list, or get the list itself.
 */
package com.lanbelor.config.interfaces.security;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * A certificate revocation list.
 */
public interface CRLCfg {

	boolean isRevoked(X509Certificate cert);

	X509CRL getCRL();
}
