/*
 * Opens one key store file and serves it both as the own key store, with its password, and as a
 * trust store. One instance can therefore fill either role in an SSLConfig.
 */
package com.lanbelor.susi.core.resource.cert;

import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.io.IOException;

/**
 * A key store file (PKCS12 or JKS), used as key store or as trust store.
 */
public class StoreCfgImpl implements KeyStoreCfg, TrustStoreCfg {

	private final KeyStore store;
	private final String pwd;

	public StoreCfgImpl(String file, String pwd) throws IOException, GeneralSecurityException {
		// This KeyStore.getInstance overload detects the store type from the file and loads the
		// store with the same password.
		this.store = KeyStore.getInstance(new File(file), pwd.toCharArray());
		this.pwd = pwd;
	}

	public KeyStore keyStore() {
		return store;
	}

	public String keyStorePwd() {
		return pwd;
	}

	public KeyStore trustStore() {
		return store;
	}
}
