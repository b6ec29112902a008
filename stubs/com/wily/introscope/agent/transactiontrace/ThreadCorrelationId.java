/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.transactiontrace;

/** The current thread's correlation in its string form. */
public class ThreadCorrelationId {

	private final SharedCrossProcessData fData = SharedCrossProcessData.current();

	public ThreadCorrelationId() {
	}

	public ThreadCorrelationId(String incoming) {
		fData.adopt(incoming);
	}

	public String getOutgoingStringFromInstance() {
		return fData.outgoing();
	}
}
