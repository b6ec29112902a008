/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.LinkedHashMap;
import java.util.Map;

/** A tracer's view of the current thread's transaction, with the extra parameters it reports. */
public class ComponentTracer {

	private final Map<String, String> fExtraParameters = new LinkedHashMap<String, String>();

	public static SharedCrossProcessData staticGetCrossProcessDataCache() {
		return SharedCrossProcessData.current();
	}

	public SharedCrossProcessData getCrossProcessDataCache() {
		return SharedCrossProcessData.current();
	}

	public synchronized void addExtraParameter(String name, String value) {
		fExtraParameters.put(name, value);
	}

	public synchronized Map<String, String> getExtraParameters() {
		return new LinkedHashMap<String, String>(fExtraParameters);
	}
}
