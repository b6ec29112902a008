/*
 * Stand-in for TIBCO's engine Hawk micro agent, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.hawk;

import com.tibco.pe.core.JobPool;

public class EngineMicroAgent {

	/** The job pool the agent reports on. */
	public final JobPool jobPool;

	public EngineMicroAgent(JobPool jobPool) {
		this.jobPool = jobPool;
	}
}
