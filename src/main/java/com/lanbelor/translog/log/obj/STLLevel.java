package com.lanbelor.translog.log.obj;

/**
 * Log levels, lowest first. As an STL's threshold it tells what that STL logs.
 */
public enum STLLevel {
	TRACE, DEBUG, INFO, WARN, ERROR;

	/** True when debug messages are logged at this threshold. */
	public boolean debug() {
		return compareTo(DEBUG) <= 0;
	}

	/** True when contents at trace level are logged at this threshold. */
	public boolean traceContent() {
		return this == TRACE;
	}
}
