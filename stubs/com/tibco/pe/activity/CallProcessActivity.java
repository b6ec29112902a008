/*
 * Stand-in for TIBCO's call-process activity, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.activity;

public class CallProcessActivity {

	private final String processName;
	private final String procNameXPath;
	private final ExpressionRunner runner;

	/** procNameXPath, when not blank, names the called process dynamically (see ExpressionRunner). */
	public CallProcessActivity(String processName, String procNameXPath) {
		this.processName = processName;
		this.procNameXPath = procNameXPath;
		this.runner = procNameXPath == null ? null : new ExpressionRunner(procNameXPath);
	}
}
