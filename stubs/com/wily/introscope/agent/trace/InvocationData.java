/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** One call of a probed method: its object, parameters, return value and what tracers keep on it. */
public class InvocationData {

	private final ProbeInformation fProbeInformation;
	private final Object fInvocationObject;
	private final Object[] fParameters;
	private final Map<Object, Object> fValues = new HashMap<Object, Object>();
	private final Map<Integer, String> fComponentNames = new HashMap<Integer, String>();
	private Object fReturnValue;
	private IInvocationDataParameterCallback fParameterCallback;

	public InvocationData(ProbeIdentification probe, Object invocationObject, Object... parameters) {
		fProbeInformation = new ProbeInformation(probe);
		fInvocationObject = invocationObject;
		fParameters = parameters;
	}

	public Object get(Object key) {
		return fValues.get(key);
	}

	public void put(Object key, Object value) {
		fValues.put(key, value);
	}

	public ProbeInformation getProbeInformation() {
		return fProbeInformation;
	}

	public Object getInvocationObject() {
		return fInvocationObject;
	}

	public Object getInvocationParameterAsObject(int index) {
		return index < fParameters.length ? fParameters[index] : null;
	}

	public Object getInvocationReturnValueAsObject() {
		return fReturnValue;
	}

	/** Sets the value the probed method returns; the host sets it before the finish trace. */
	public void IParameterizedMethodTracer_setReturnValue(Object value) {
		fReturnValue = value;
	}

	public void setParameterCallback(IInvocationDataParameterCallback callback) {
		fParameterCallback = callback;
	}

	/** The parameters the agent records for this call, as the registered callback adds them. */
	public Map<Object, Object> getParameters() {
		Map<Object, Object> parameters = new LinkedHashMap<Object, Object>();
		if (fParameterCallback != null) {
			fParameterCallback.IInvocationDataParameterCallback_addParameters(this, parameters);
		}
		return parameters;
	}

	public void setComponentNameAt(String name, int tracerIndex) {
		fComponentNames.put(Integer.valueOf(tracerIndex), name);
	}

	public String getComponentNameAt(int tracerIndex) {
		return fComponentNames.get(Integer.valueOf(tracerIndex));
	}

	public String toString() {
		return "InvocationData[" + fProbeInformation.getProbeIdentification().getProbeClassName() + "."
				+ fProbeInformation.getProbeIdentification().getProbeMethodName() + "]";
	}
}
