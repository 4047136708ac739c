package com.lanbelor.config.interfaces.security;

/**
 * The side that an SSL config is for.
 */
public enum SSLConfigType {
	Client, Server
}
