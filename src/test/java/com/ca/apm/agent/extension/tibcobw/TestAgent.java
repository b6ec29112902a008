package com.ca.apm.agent.extension.tibcobw;

import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

/**
 * The agent as the tests play it: one stand-in agent for the test JVM (each test class runs in a
 * JVM of its own), calls of probed methods, and the metrics reported.
 */
public final class TestAgent {

	/**
	 * Installed when the class is first loaded. Properties and metrics left by one test are seen
	 * by later tests in the same class.
	 */
	public static final StandInAgent AGENT = StandInAgent.install();

	public static InvocationData call(String className, String method, Object target, Object... parameters) {
		return new InvocationData(new ProbeIdentification(className, method, "()V"), target, parameters);
	}

	public static Object metric(String path) {
		// Returns the value accumulated at exactly this path.
		return AGENT.IAgent_getDataAccumulatorFactory().getValue(path);
	}

	public static void setProperty(String name, String value) {
		AGENT.IAgent_getConfigurationManager().setProperty(name, value);
	}

	private TestAgent() {
	}
}
