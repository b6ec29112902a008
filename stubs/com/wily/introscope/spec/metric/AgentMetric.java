/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.spec.metric;

public class AgentMetric {

	private final String fName;

	public AgentMetric(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}
}
