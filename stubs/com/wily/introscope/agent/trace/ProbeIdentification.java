/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace;

public class ProbeIdentification {

	private final String fClassName;
	private final String fMethodName;
	private final String fMethodDescriptor;

	public ProbeIdentification(String className, String methodName, String methodDescriptor) {
		fClassName = className;
		fMethodName = methodName;
		fMethodDescriptor = methodDescriptor;
	}

	public String getProbeClassName() {
		return fClassName;
	}

	public String getProbeMethodName() {
		return fMethodName;
	}

	public String getProbeMethodDescriptor() {
		return fMethodDescriptor;
	}
}
