/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.transactiontrace;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The current thread's correlation: its id, the parameters that came in with it and those that go
 * out with it. On the wire it is the id followed by ";name=value" for each outgoing parameter.
 */
public class SharedCrossProcessData {

	private static final ThreadLocal<SharedCrossProcessData> sCurrent = new ThreadLocal<SharedCrossProcessData>() {
		protected SharedCrossProcessData initialValue() {
			return new SharedCrossProcessData();
		}
	};

	private String fCorrelationId;
	private int fCorrelationCount;
	private String fIncomingCalledByNodeId = "";
	private final Map<String, String> fParamsIn = new LinkedHashMap<String, String>();
	private final Map<String, String> fParamsOut = new LinkedHashMap<String, String>();

	public static SharedCrossProcessData current() {
		return sCurrent.get();
	}

	public String getCorrelationID() {
		return fCorrelationId;
	}

	public void markNextCrossProcessCallAsNonBlocking() {
		fParamsOut.put("NBThreadTxn", "true");
	}

	public String getStringParamIn(String name) {
		return fParamsIn.get(name);
	}

	public String getStringParamOut(String name) {
		return fParamsOut.get(name);
	}

	public void addParamOut(String name, String value) {
		fParamsOut.put(name, value);
	}

	public String getIncomingCalledByNodeId() {
		return fIncomingCalledByNodeId;
	}

	public void setIncomingCalledByNodeId(String nodeId) {
		fIncomingCalledByNodeId = nodeId;
	}

	public SerializableSharedCrossProcessData getOutgoingSerializableInstance() {
		return new SerializableSharedCrossProcessData(outgoing());
	}

	public void syncCache(SerializableSharedCrossProcessData data) {
		adopt(data.fWireForm);
	}

	/** How many correlations the thread has started or adopted and not yet ended. */
	public int getCorrelationCount() {
		return fCorrelationCount;
	}

	int countCorrelation(int delta) {
		fCorrelationCount += delta;
		return fCorrelationCount;
	}

	boolean startIfNone() {
		if (fCorrelationId == null) {
			fCorrelationId = UUID.randomUUID().toString();
			return true;
		}
		return false;
	}

	void adopt(String wireForm) {
		String[] parts = wireForm.split(";");
		fCorrelationId = parts[0];
		fParamsIn.clear();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				fParamsIn.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
		}
	}

	String outgoing() {
		startIfNone();
		StringBuilder wire = new StringBuilder(fCorrelationId);
		for (Map.Entry<String, String> param : fParamsOut.entrySet()) {
			wire.append(';').append(param.getKey()).append('=').append(param.getValue());
		}
		return wire.toString();
	}

	/** The correlation as it is carried to another thread. */
	public static class SerializableSharedCrossProcessData implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String fWireForm;

		SerializableSharedCrossProcessData(String wireForm) {
			fWireForm = wireForm;
		}

		public String toString() {
			return fWireForm;
		}
	}
}
