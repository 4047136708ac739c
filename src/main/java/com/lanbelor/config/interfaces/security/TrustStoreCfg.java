package com.lanbelor.config.interfaces.security;

import java.security.KeyStore;

/**
 * The key store holding the trusted certificates.
 */
public interface TrustStoreCfg {

	KeyStore trustStore();
}
