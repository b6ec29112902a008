/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.transactiontrace;

/** Starts the current thread's correlation where it has none, or adopts an incoming one. */
public class CorrelationId {

	private final SharedCrossProcessData fData = SharedCrossProcessData.current();

	public CorrelationId() {
		if (fData.startIfNone()) {
			fData.countCorrelation(1);
		}
	}

	public CorrelationId(String incoming) {
		this(incoming, false);
	}

	/** Both forms adopt the incoming correlation, replacing the thread's own. */
	public CorrelationId(String incoming, boolean override) {
		fData.adopt(incoming);
		fData.countCorrelation(1);
	}

	public int decrementCorrelationCount() {
		return fData.countCorrelation(-1);
	}

	public String getOutgoingCorrelationIdStrippedForHeader() {
		return fData.outgoing();
	}

	public String toString() {
		return fData.getCorrelationID();
	}
}
