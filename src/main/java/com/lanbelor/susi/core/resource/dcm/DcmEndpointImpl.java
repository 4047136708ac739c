/*
 * Holds the connection data of one DICOM peer, fixed in the constructor, plus two mutable maps.
 * One map holds named int attributes, and callers pass a default for names that were never set.
 * The other holds SSL configs keyed by side, and sslConfig returns null for a side that has none.
 * toString and buildCfgHierarchyInfo give the same one-line description.
 */
package com.lanbelor.susi.core.resource.dcm;

import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * A DICOM peer: called AET, host and port, plain or TLS, with int attributes (acTimeout,
 * dimseTimeout, soCloseDelay) and an SSL config per SSLConfigType.
 */
public class DcmEndpointImpl {

	private final String calledAET;
	private final String host;
	private final int port;
	private final boolean secure;
	private final int connectTimeout;
	private final Map<String, Integer> attrs = new HashMap<>();
	/**
	 * The EnumMap holds one entry per side, so setting a side again replaces its config.
	 */
	private final Map<SSLConfigType, SSLConfig> sslConfigs = new EnumMap<>(SSLConfigType.class);

	public DcmEndpointImpl(String calledAET, String host, int port, boolean secure, int connectTimeout) {
		this.calledAET = calledAET;
		this.host = host;
		this.port = port;
		this.secure = secure;
		this.connectTimeout = connectTimeout;
	}

	public String getCalledAET() {
		return calledAET;
	}

	public String host() {
		return host;
	}

	public int port() {
		return port;
	}

	public boolean isSecure() {
		return secure;
	}

	public int connecTimeout() {
		return connectTimeout;
	}

	public void setAttrValInt(String name, int value) {
		attrs.put(name, value);
	}

	public int getAttrValInt(String name, int defaultValue) {
		// With nothing set, getAttrValInt("dimseTimeout", 0) gives 0. A value that was set wins
		// over the default.
		return attrs.getOrDefault(name, defaultValue);
	}

	public void setSslConfig(SSLConfigType type, SSLConfig cfg) {
		sslConfigs.put(type, cfg);
	}

	public SSLConfig sslConfig(SSLConfigType type) {
		return sslConfigs.get(type);
	}

	public String buildCfgHierarchyInfo() {
		return "DcmEndpoint " + calledAET + "@" + host + ":" + port + (secure ? " (TLS)" : "");
	}

	@Override
	public String toString() {
		return buildCfgHierarchyInfo();
	}
}
