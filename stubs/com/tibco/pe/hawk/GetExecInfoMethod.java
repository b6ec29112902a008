/*
 * Stand-in for TIBCO's engine Hawk method GetExecInfo, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.hawk;

public class GetExecInfoMethod extends HawkMethod {

	/** The micro agent this method belongs to. */
	public final EngineMicroAgent microAgent;

	public GetExecInfoMethod(EngineMicroAgent microAgent) {
		this.microAgent = microAgent;
	}
}
