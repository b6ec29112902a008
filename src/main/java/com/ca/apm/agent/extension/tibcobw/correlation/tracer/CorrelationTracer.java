package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

/**
 * Base of the correlation tracers: gives them the agent's feedback channel and the component
 * tracer through which they reach the thread's cross process data. The correlation work itself is
 * done by the subclasses; the base traces nothing.
 */
public class CorrelationTracer {

	/**
	 * This is the feedback channel of the agent passed to the constructor, not the one that
	 * AgentShim finds.
	 */
	protected final IModuleFeedbackChannel fLogger;

	/**
	 * Each tracer instance has its own component tracer, created along with the tracer.
	 */
	private final ComponentTracer fComponentTracer = new ComponentTracer();

	public CorrelationTracer(IAgent anAgent, AttributeListing anAttributeListing, ProbeIdentification aProbeId, Object aSampleTracedObject) {
		fLogger = anAgent.IAgent_getModuleFeedback();
	}

	public ComponentTracer getComponentTracer() {
		return fComponentTracer;
	}

	/**
	 * Both trace methods do nothing here and are left for subclasses to override.
	 */
	public void ITracer_startTrace(int inTracerIndex, InvocationData inInvocationData) {
	}

	public void ITracer_finishTrace(int inTracerIndex, InvocationData inInvocationData) {
	}
}
