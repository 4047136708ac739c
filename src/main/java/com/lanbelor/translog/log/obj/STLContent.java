package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

/**
 * A piece of content logged with an STL entry, written as bytes of its type.
 */
public abstract class STLContent<T> {

	protected final T content;
	protected final String description;

	public STLContent(T content, String description) {
		this.content = content;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public abstract byte[] write(STL stl);

	public abstract T read(byte[] bytes);

	public abstract String getType();
}
