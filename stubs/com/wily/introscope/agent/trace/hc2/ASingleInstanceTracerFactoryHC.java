/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

/** A tracer the agent creates once per probe and calls around each probed call. */
public abstract class ASingleInstanceTracerFactoryHC {

	private final IAgent fAgent;

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		fAgent = agent;
	}

	public IAgent getAgent() {
		return fAgent;
	}

	public IModuleFeedbackChannel getModuleFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}

	protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel level) {
		return level;
	}

	protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);

	public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

	public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement);

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

	public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

	public abstract boolean ITracerFactory_isShutoff();
}
