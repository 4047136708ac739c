package com.lanbelor.translog.log.obj;

/**
 * The types of content that an STL entry can carry.
 */
public enum STLContentTypes {
	Dicom, Text
}
