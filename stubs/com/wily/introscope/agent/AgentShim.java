/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent;

/** The agent the host has installed; until then none is available. */
public class AgentShim {

	private static IAgent sAgent;

	public static IAgent getAgent() throws AgentNotAvailableException {
		if (sAgent == null) {
			throw new AgentNotAvailableException("No agent installed");
		}
		return sAgent;
	}

	public static void setAgent(IAgent agent) {
		sAgent = agent;
	}

	private AgentShim() {
	}
}
