/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

/**
 * A blame point: its component name is the tracer's metric name attribute, formatted by the name
 * formatter class its attributes name (created with the agent, as the agent loads formatters).
 */
public class BlamePointTracer {

	public static final String METRIC_NAME = "metricName";
	public static final String NAME_FORMATTER = "nameFormatter";

	private final IAgent fAgent;
	private final AttributeListing fParameters;
	private final ProbeIdentification fProbe;
	private final ComponentTracer fComponentTracer = new ComponentTracer();
	private INameFormatter fFormatter;

	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		fAgent = agent;
		fParameters = parameters == null ? new AttributeListing() : parameters;
		fProbe = probe;
		String formatter = fParameters.get(NAME_FORMATTER);
		if (formatter != null) {
			try {
				fFormatter = (INameFormatter) Class.forName(formatter).getConstructor(IAgent.class).newInstance(agent);
			} catch (Exception e) {
				agent.IAgent_getModuleFeedback().error("Cannot create name formatter " + formatter, e);
			}
		}
	}

	public IAgent getAgent() {
		return fAgent;
	}

	public IModuleFeedbackChannel getModuleFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}

	public ComponentTracer getComponentTracer() {
		return fComponentTracer;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		doStartBlamePointTrace(tracerIndex, data);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data) {
		String component = data.getComponentNameAt(tracerIndex);
		if (component == null) {
			component = getComponentName(data);
			data.setComponentNameAt(component, tracerIndex);
		}
		WilyTransactionElement element = constructTransactionElement(getBlameComponent(tracerIndex, data), component, 0,
				true, null, null, null, data.getProbeInformation());
		updateCustomMetricsIfAny(element, data);
	}

	protected long getFilterEnablerBit() {
		return 0L;
	}

	protected String getComponentName(InvocationData data) {
		String name = fParameters.get(METRIC_NAME);
		if (name == null) {
			name = fProbe.getProbeClassName();
		}
		return fFormatter == null ? name : fFormatter.INameFormatter_format(name, data);
	}

	protected String formatParameterizedResource(InvocationData data) {
		return getComponentName(data);
	}

	protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data) {
		return ABlameComponent.getInstance(getComponentName(data));
	}

	protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus,
			boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
			IBlameTransactionElement start, ProbeInformation info) {
		return new WilyTransactionElement(key, componentName);
	}

	protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data) {
	}

	protected AgentMetric[] createErrorsMetric(String name) {
		return new AgentMetric[] { new AgentMetric(name) };
	}
}
