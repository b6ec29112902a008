/*
 * Checked exception whose message joins a tracer name and a text; the constructors that take
 * arguments also log that message as an error when the exception is built.
 */
package com.ca.apm.agent.extension.tibcobw.util;

public class TibcoBWException extends Exception {

	public TibcoBWException() {
		super();
	}

	public TibcoBWException(final String tracerName, final String message) {
		// The two parts are joined with no separator, so "Tracer" and "failed" give
		// "Tracerfailed".
		super(tracerName + message);
		TibcoBWUtils.getLogger().error(tracerName + message);
	}

	public TibcoBWException(final String tracerName, final String message, final Throwable cause) {
		super(tracerName + message, cause);
		TibcoBWUtils.getLogger().error(tracerName + message, cause);
	}
}
