package com.ca.apm.agent.extension.tibcobw.naming;

import com.wily.introscope.agent.IAgent;

/**
 * Holds the agent namer that runs on the common heartbeat until it has named the agent.
 */
public final class BWNameService {

	/**
	 * Written only inside start, under the class lock.
	 */
	private static BWAgentNamer sTibcoNameBehavior;

	/**
	 * Returns the namer, or null before start has put it on the heartbeat.
	 */
	public static BWAgentNamer getTibcoNameBehavior() {
		return sTibcoNameBehavior;
	}

	/**
	 * Puts a namer on the agent's common heartbeat; later calls change nothing.
	 */
	public static synchronized void start(IAgent agent) {
		if (sTibcoNameBehavior == null) {
			BWAgentNamer namer = new BWAgentNamer(agent);
			// The namer is stored before it goes on the heartbeat, so getTibcoNameBehavior returns
			// it from the first tick.
			sTibcoNameBehavior = namer;
			agent.IAgent_getCommonHeartbeat().addBehavior(namer);
		}
	}

	private BWNameService() {
	}
}
