/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.feature;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Faults: snapshots sent to the (absent) server are kept in a list, transactions are decorated in the call's data. */
public class FaultFeature {

	/** The key under which a decorated call's data holds its fault text. */
	public static final String FAULT = "Fault";

	private static final List<String> sSentSnapshots = new CopyOnWriteArrayList<String>();

	public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(Object key, String componentName,
			int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
			IBlameTransactionElement start, Map agentMetrics, Object a, Object b, Object c, Object d, Object e,
			ProbeInformation info, AgentMetric[] errorMetrics) {
		return new FaultedBlameTransactionElement(key, componentName, errorMetrics);
	}

	public static void constructAndSendFaultSnapshotToServer(InvocationData data, String message, IAgent agent) {
		sSentSnapshots.add(message);
	}

	public static List<String> getSentSnapshots() {
		return sSentSnapshots;
	}

	public static void decorateTransactionsWithFault(InvocationData data, String message) {
		data.put(FAULT, message);
	}

	public static void incrementFaultMetric(FaultedBlameTransactionElement element, InvocationData data)
			throws AgentNotAvailableException {
		for (AgentMetric metric : element.getErrorMetrics()) {
			AgentShim.getAgent().IAgent_getDataAccumulatorFactory()
					.safeGetLongFluctuatingCounterDataAccumulator(metric.getName()).ILongCounterDataAccumulator_increment();
		}
	}

	private FaultFeature() {
	}
}
