package com.lanbelor.config.interfaces.security;

import java.util.List;

/**
 * TLS settings: own key, trusted certificates, protocol(s), cipher suites and CRL.
 */
public interface SSLConfig {

	KeyStoreCfg keyStore();

	TrustStoreCfg trustStore();

	/** One protocol name, or several separated by commas. */
	String tlsVersion();

	List<String> cipherSuites();

	CRLCfg crl();
}
