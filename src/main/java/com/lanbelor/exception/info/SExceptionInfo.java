/*
 * Named constants that give the kind of an SException. Subclasses add more kinds, and toString
 * gives the name used in the exception message.
 */
package com.lanbelor.exception.info;

/**
 * Names the kind of an SException.
 */
public class SExceptionInfo {

	public static final SExceptionInfo UnableToSetupClientSSLSocket = new SExceptionInfo("UnableToSetupClientSSLSocket");

	private final String name;

	protected SExceptionInfo(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
