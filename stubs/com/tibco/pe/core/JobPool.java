/*
 * Stand-in for TIBCO's job pool, written from what this project calls. Not TIBCO's code.
 */
package com.tibco.pe.core;

public class JobPool {

	private final String name;

	/** 0 Suspended, 1 Active, 2 Standby, 3 Stopping. */
	public int state;
	public int runningJobCount;
	public int threadCount;
	public int activeJobCount;
	public long errorCount;

	public JobPool(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public int getRunningJobCount() {
		return runningJobCount;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public int getActiveJobCount() {
		return activeJobCount;
	}

	public long getErrorCount() {
		return errorCount;
	}
}
