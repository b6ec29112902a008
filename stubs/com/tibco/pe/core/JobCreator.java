/*
 * Stand-in for TIBCO's job creator (a process starter), written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.core;

public class JobCreator {

	/** 1 Active, 2 Flow-Controlled, anything else Inactive. */
	public int state;
	public int jobsRunning;
	public int completed;
	public int created;
	public int jobCreationRate;
	public int flowLimit;

	public int getState() {
		return state;
	}

	public int getJobsRunning() {
		return jobsRunning;
	}

	public int getCompleted() {
		return completed;
	}

	public int getCreated() {
		return created;
	}

	public int getJobCreationRate() {
		return jobCreationRate;
	}

	public int getFlowLimit() {
		return flowLimit;
	}
}
