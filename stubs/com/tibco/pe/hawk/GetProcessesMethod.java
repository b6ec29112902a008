/*
 * Stand-in for TIBCO's engine Hawk method GetProcesses, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class GetProcessesMethod extends HawkMethod {

	private final AmiParameterList arguments = new AmiParameterList();

	/** The arguments the monitor passes to onInvoke; a host may add to them. */
	public AmiParameterList getArguments() {
		return arguments;
	}
}
