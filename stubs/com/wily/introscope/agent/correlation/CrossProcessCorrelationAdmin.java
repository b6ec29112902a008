/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.correlation;

import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

public class CrossProcessCorrelationAdmin {

	public static SharedCrossProcessData getCrossProcessCorrelationCache() {
		return SharedCrossProcessData.current();
	}

	private CrossProcessCorrelationAdmin() {
	}
}
