package com.lanbelor.translog.log.obj;

/**
 * Fixed descriptions of contents.
 */
public enum STLContentDescriptions {
	Request, Response
}
