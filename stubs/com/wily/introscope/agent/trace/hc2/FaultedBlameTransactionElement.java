/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.spec.metric.AgentMetric;

/** A transaction element that carries the error metrics its faults are counted in. */
public class FaultedBlameTransactionElement extends WilyTransactionElement {

	private final AgentMetric[] fErrorMetrics;

	public FaultedBlameTransactionElement(Object key, String componentName, AgentMetric[] errorMetrics) {
		super(key, componentName);
		fErrorMetrics = errorMetrics;
	}

	public AgentMetric[] getErrorMetrics() {
		return fErrorMetrics;
	}
}
