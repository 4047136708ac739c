package com.lanbelor.susi.core.resource.cert;

import com.lanbelor.config.interfaces.security.CRLCfg;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;

import java.util.List;

/**
 * SSLConfig with a flag for client authentication on the server side.
 */
public record SSLConfigImpl(KeyStoreCfg keyStore, TrustStoreCfg trustStore, String tlsVersion,
		List<String> cipherSuites, CRLCfg crl, boolean clientAuth) implements SSLConfig {
}
