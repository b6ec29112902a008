/*
 * Stand-in for TIBCO's engine Hawk method GetActivities, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameter;
import COM.TIBCO.hawk.ami.AmiParameterList;

import java.util.HashMap;
import java.util.Map;

public class GetActivitiesMethod {

	private final Map<String, AmiParameterList> resultsByProcess = new HashMap<String, AmiParameterList>();

	/** Appends one result parameter to the answer for the process. */
	public void addResult(String processName, String name, Object value) {
		AmiParameterList results = resultsByProcess.get(processName);
		if (results == null) {
			results = new AmiParameterList();
			resultsByProcess.put(processName, results);
		}
		results.add(new AmiParameter(name, "", value));
	}

	/** Answers for the process named by the "ProcessDefName" argument; empty for any other. */
	public AmiParameterList onInvoke(AmiParameterList args) {
		String processName = null;
		for (int i = 0; args != null && i < args.size(); i++) {
			AmiParameter arg = args.getParameter(i);
			if ("ProcessDefName".equals(arg.getName())) {
				processName = String.valueOf(arg.getValue());
			}
		}
		AmiParameterList results = resultsByProcess.get(processName);
		return results != null ? results : new AmiParameterList();
	}
}
