package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfo;

/**
 * An exception of a known kind, with the prompt and the place (source) where it arose.
 */
public class SException extends Exception {

	private final SExceptionInfo info;

	public SException(SExceptionInfo info, String prompt) {
		this(info, prompt, null, null);
	}

	public SException(SExceptionInfo info, String prompt, String source) {
		this(info, prompt, source, null);
	}

	public SException(SExceptionInfo info, String prompt, String source, Throwable cause) {
		super(info + ": " + prompt + (source == null ? "" : " [" + source + "]"), cause);
		this.info = info;
	}

	public SExceptionInfo getInfo() {
		return info;
	}
}
