package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

/* 
 * This class is a companion class to HttpServerCorrelationTracer.
 * If HTTP correlation header insertion is enabled, the correlation ID is inserted into the outgoing request header
 * and the correlation count is decremented when the trace finishes.
 * The super start trace is invoked regardless of whether insertion is enabled.
 */
public class HttpClientCorrelationTracer extends ClientCorrelationTracer {

	public HttpClientCorrelationTracer(IAgent anAgent, AttributeListing anAttributeListing, ProbeIdentification aProbeId, Object aSampleTracedObject) {
		super(anAgent,anAttributeListing,aProbeId,aSampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int inTracerIndex, InvocationData inInvocationData) {
		if (TibcoBWUtils.correlationHTTPInsertionEnabled()) { // Only invoked for HTTP Client Connection if insertion is on
			super.ITracer_finishTrace(inTracerIndex, inInvocationData);
		}
	}

	@Override
	public void ITracer_startTrace(int inTracerIndex, InvocationData inInvocationData) {
		try {
			if (TibcoBWUtils.correlationHTTPInsertionEnabled()) { // Only invoked for HTTP Client Connection if insertion is on
				// Insert CorID into outgoing HTTP request header
				Object proxy = inInvocationData.getInvocationParameterAsObject(0); // get the proxy
				SharedCrossProcessData localCrossProcessDataCache = getComponentTracer().getCrossProcessDataCache(); // get the cross process data cache
				// The outgoing call is marked non-blocking before the correlation ID is created,
				// so the ID is generated for a non-blocking cross-process call.
				localCrossProcessDataCache.markNextCrossProcessCallAsNonBlocking(); // mark the next thread as not blocking
				CorrelationId cid = new CorrelationId(); // Create and initialize our CorrelationID
				Class[] parameterTypes = new Class[] {String.class,String.class};
				Object[] args = new Object[] {"CorID",cid.getOutgoingCorrelationIdStrippedForHeader()};
				// Adds the "CorID" request header through reflection on the proxy passed as the
				// first invocation argument. Any failure is logged and the superclass start still
				// runs.
				TibcoReflectionUtils.getMAddRequestHeader(proxy, parameterTypes, args);
			}
		} catch (Exception t) {
		    fLogger.error("HttpClientCorrelationTracer::ITracer_startTrace:"+TibcoBWUtils.dumpStackTrace(t));
		}
		super.ITracer_startTrace(inTracerIndex,inInvocationData); // invoked regardless of insertion
	}

}
