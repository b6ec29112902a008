/*
 * Server side of HTTP correlation. When header reading is enabled, it reads a CorID header from
 * the incoming request, the first invocation parameter, and builds the correlation ID from it.
 * Without a usable header it still creates a fresh correlation ID. Only trace start is overridden,
 * and it does not call the superclass start.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

public class HttpServerCorrelationTracer extends CorrelationTracer {

	public HttpServerCorrelationTracer(IAgent anAgent, AttributeListing anAttributeListing, ProbeIdentification aProbeId, Object aSampleTracedObject) {
		super(anAgent,anAttributeListing,aProbeId,aSampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int inTracerIndex, InvocationData inInvocationData) {
		try {
			if (TibcoBWUtils.correlationHTTPReadEnabled()) {
				boolean localDebugEnabled = fLogger.isDebugEnabled();
				Object request = inInvocationData.getInvocationParameterAsObject(0); // get the incoming request
				Object correlationID = TibcoReflectionUtils.getMGetHeader(request, new Class[] {String.class},new Object[] {"CorID"});  // look for CorID
				// A null header and an empty string both count as absent and go to the else
				// branch.
				if (correlationID != null && (! correlationID.equals("")) ) {
					// The object itself is not kept; only its construction from the header value
					// matters here.
					new CorrelationId(correlationID.toString()); // Create and initialize our CorrelationID
					SharedCrossProcessData localCrossProcessDataCache = getComponentTracer().getCrossProcessDataCache(); // get the cross process data cache
					if (localDebugEnabled) {
						fLogger.debug("HttpServerCorrelationTracer NBThreadTxn = " + localCrossProcessDataCache.getStringParamIn("NBThreadTxn"));						
					}
				} else {
					if (localDebugEnabled) {
						fLogger.debug("HttpServerCorrelationTracer ITracer_startTrace no header");
					}
					CorrelationId corIdTmp = new CorrelationId(); 
					if (localDebugEnabled) {
						fLogger.debug("HttpServerCorrelationTracer Correlation ID is: "+corIdTmp.getOutgoingCorrelationIdStrippedForHeader());
					}					
				}
			}
		} catch (Exception t) {
			// Any failure, including reflection errors while reading the header, is logged here
			// and not rethrown.
			fLogger.error("HttpServerCorrelationTracer ITracer_startTrace exception ",t);
		}
	}
}
