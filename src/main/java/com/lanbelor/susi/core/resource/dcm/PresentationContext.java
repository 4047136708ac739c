package com.lanbelor.susi.core.resource.dcm;

/**
 * A presentation context to offer: an abstract syntax (the key) and its transfer syntaxes.
 */
public class PresentationContext {

	private final String abstractSyntax;
	private final String[] tsx;

	public PresentationContext(String abstractSyntax, String... tsx) {
		this.abstractSyntax = abstractSyntax;
		this.tsx = tsx;
	}

	public String getKey() {
		return abstractSyntax;
	}

	public String[] tsxAsArray() {
		return tsx.clone();
	}
}
