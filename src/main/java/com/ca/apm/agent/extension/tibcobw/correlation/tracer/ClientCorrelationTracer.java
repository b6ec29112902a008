package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

/* Class is a companion for server correlation tracer.
 * It ensures that correlation count is decremented so that proper tracer is set as current tracer for load calculations.
 * 
 */
public class ClientCorrelationTracer extends CorrelationTracer {

	public ClientCorrelationTracer(IAgent anAgent, AttributeListing anAttributeListing, ProbeIdentification aProbeId, Object aSampleTracedObject) {
		super(anAgent,anAttributeListing,aProbeId,aSampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int inTracerIndex, InvocationData inInvocationData) {
		CorrelationId localCorrelationId = new CorrelationId();
		// we need to decrement anyway to avoid messing up the load!
		int correlationCount = localCorrelationId.decrementCorrelationCount();
        if (fLogger != null && fLogger.isDebugEnabled()) {
        	fLogger.debug("ClientCorrelationTracer ITracer_finishTrace correlationCount="+correlationCount);
        }
	}
}
