/*
 * Server side of JMS correlation. When JMS reading is enabled, it takes the incoming message from
 * the second invocation parameter and reads its CorID string property, falling back to
 * CorIDForSOAPInvocation. If either gives a non-empty ID, it builds the correlation ID from it;
 * otherwise it does nothing. With MBBS enabled, it passes the cache's correlation ID from before
 * and after that step to TibcoMBBSUtil.updateFrontend.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

/* 
 * Adds the incoming correlation ID to the server process.
 * Class is a companion to JMSClientCorrelationTracer.
 */
public class JMSServerCorrelationTracer extends CorrelationTracer {

	public JMSServerCorrelationTracer(IAgent anAgent, AttributeListing anAttributeListing, ProbeIdentification aProbeId, Object aSampleTracedObject) {
		super(anAgent,anAttributeListing,aProbeId,aSampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int inTracerIndex, InvocationData inInvocationData) {
		String corIDAsString;
		
		// Checked outside the try, so with reading disabled no reflection is done and nothing is
		// logged.
		if (! TibcoBWUtils.correlationJMSReadEnabled()) return;  // short circuit if not enabled
		
		boolean localDebugEnabled = fLogger.isDebugEnabled();
		
		try {
			Object message = inInvocationData.getInvocationParameterAsObject(1); // get the incoming JMS message
			corIDAsString = (String) TibcoReflectionUtils.getMGetStringProperty(message, new Class[] {String.class}, new Object[] {"CorID"});
			// Null and empty are treated alike, so an empty CorID property also triggers the
			// fallback lookup.
			if (corIDAsString == null || corIDAsString.equals("")) {
				// fall back to the alternate property
				corIDAsString = (String) TibcoReflectionUtils.getMGetStringProperty(message, new Class[] {String.class}, new Object[] {"CorIDForSOAPInvocation"});
			}
			if (corIDAsString == null || corIDAsString.equals("")) {
				if (localDebugEnabled) fLogger.debug("JMSServerCorrelationTracer ITracer_startTrace no correlation id in JMS Message");
				// only handle where we know we have correlation id
				return;
			} else {
				// Read before the new CorrelationId is built, so it holds the ID in effect before
				// this message, for comparison with the one read afterwards.
				String prevCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
		        new CorrelationId(corIDAsString, true);
		        SharedCrossProcessData localCrossProcessDataCache = getComponentTracer().getCrossProcessDataCache(); // get the cross process data cache
		        if (localDebugEnabled) {
		        	fLogger.debug("JMSServerCorrelationTracer NBThreadTxn = " + localCrossProcessDataCache.getStringParamIn("NBThreadTxn"));
		        }
				if (TibcoBWUtils.isMBBSEnabled()) {
		        	String newCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
		        	TibcoMBBSUtil.updateFrontend(prevCorID,newCorID);
				}
			}
		} catch (Exception t) {
		    // Reflection failures and a property value that is not a String end here as a logged
		    // error; nothing is rethrown.
		    fLogger.error("JMSServerCorrelationTracer ITracer_startTrace exception "+TibcoBWUtils.dumpStackTrace(t));
		}
	}

}
