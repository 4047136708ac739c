package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLLevel;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * A transaction log: entries of a level, with an optional content, inside the part that is
 * active. Entries below the threshold level are dropped.
 */
public abstract class STL {

	private final STLLevel level;
	private final Deque<String> parts = new ConcurrentLinkedDeque<>();

	protected STL(STLLevel level) {
		this.level = level;
	}

	/** The threshold: entries of a lower level are not logged. */
	public STLLevel shouldLog() {
		return level;
	}

	/** Writes one entry; part is the active part or null. */
	protected abstract void write(STLLevel level, String part, String msg, STLContent<?> content, Throwable t);

	private void entry(STLLevel l, String msg, STLContent<?> content, Throwable t) {
		if (l.compareTo(level) >= 0)
			write(l, parts.peek(), msg, content, t);
	}

	public void trace(String msg) {
		entry(STLLevel.TRACE, msg, null, null);
	}

	public void trace(STLContent<?> content) {
		entry(STLLevel.TRACE, null, content, null);
	}

	public void debug(String msg) {
		entry(STLLevel.DEBUG, msg, null, null);
	}

	public void info(String msg) {
		entry(STLLevel.INFO, msg, null, null);
	}

	public void warn(String msg) {
		entry(STLLevel.WARN, msg, null, null);
	}

	public void error(String msg, Throwable t) {
		entry(STLLevel.ERROR, msg, null, t);
	}

	public void error(STLContent<?> content) {
		entry(STLLevel.ERROR, null, content, null);
	}

	public void addContent(STLLevel l, STLContent<?> content) {
		entry(l, null, content, null);
	}

	public void startPart(Class<?> c, String name) {
		parts.push(c.getSimpleName() + "." + name);
		debug("start part");
	}

	public void stopActPart() {
		debug("stop part");
		parts.poll();
	}
}
