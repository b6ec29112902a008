/*
 * Stand-in base for TIBCO's engine Hawk method objects, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameter;
import COM.TIBCO.hawk.ami.AmiParameterList;

public abstract class HawkMethod {

	private final AmiParameterList results = new AmiParameterList();

	/** Appends one result parameter; the monitors read them back in this order. */
	public void addResult(String name, Object value) {
		results.add(new AmiParameter(name, "", value));
	}

	/** Answers a Hawk call with the results added so far. */
	public AmiParameterList onInvoke(AmiParameterList args) {
		return results;
	}
}
