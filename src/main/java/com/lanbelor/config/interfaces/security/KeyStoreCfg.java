package com.lanbelor.config.interfaces.security;

import java.security.KeyStore;

/**
 * The key store holding the own key and certificate, with its password.
 */
public interface KeyStoreCfg {

	KeyStore keyStore();

	String keyStorePwd();
}
