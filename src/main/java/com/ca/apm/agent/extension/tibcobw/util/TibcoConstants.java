package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.util.feedback.Module;

/**
 * Constants shared by the tracers, formatters and the process clamp.
 */
public final class TibcoConstants {

	/**
	 * The module the extension's configuration properties and feedback belong to.
	 */
	public static final Module MODULE = new Module("TibcoBW");

	/**
	 * One zero-length array shared by every reflective call without arguments. Having no elements,
	 * it cannot be altered by a caller.
	 */
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	private TibcoConstants() {
	}
}
