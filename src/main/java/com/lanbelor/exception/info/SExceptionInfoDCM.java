package com.lanbelor.exception.info;

/**
 * Kinds of SException raised by the DICOM clients.
 */
public class SExceptionInfoDCM extends SExceptionInfo {

	public static final SExceptionInfoDCM SCU_CONNECT_ERROR = new SExceptionInfoDCM("SCU_CONNECT_ERROR");

	protected SExceptionInfoDCM(String name) {
		super(name);
	}
}
