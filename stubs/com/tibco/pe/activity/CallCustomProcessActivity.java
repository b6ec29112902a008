/*
 * Stand-in for TIBCO's custom (Java) call-process activity, written from what this project
 * calls. Not TIBCO's code.
 */
package com.tibco.pe.activity;

public class CallCustomProcessActivity {

	private final String processName;

	public CallCustomProcessActivity(String processName) {
		this.processName = processName;
	}
}
