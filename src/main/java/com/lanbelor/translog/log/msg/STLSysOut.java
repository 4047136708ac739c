/*
 * Prints each entry that passes the STL threshold, INFO unless another is given. The message,
 * content and stack trace each print only when present, and each carries the level and the active
 * part.
 */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * An STL that prints each entry with its level to System.out.
 */
public class STLSysOut extends STL {

	public STLSysOut() {
		this(STLLevel.INFO);
	}

	public STLSysOut(STLLevel level) {
		super(level);
	}

	@Override
	protected synchronized void write(STLLevel level, String part, String msg, STLContent<?> content, Throwable t) {
		// With a part this gives a prefix such as "WARN [EchoScu.open] ", and without one just
		// "WARN ".
		String head = level + (part == null ? " " : " [" + part + "] ");
		if (msg != null)
			System.out.println(head + msg);
		if (content != null)
			System.out.println(head + content.getDescription() + " (" + content.getType() + "):\n"
					+ new String(content.write(this)));
		if (t != null)
			t.printStackTrace(System.out);
	}
}
