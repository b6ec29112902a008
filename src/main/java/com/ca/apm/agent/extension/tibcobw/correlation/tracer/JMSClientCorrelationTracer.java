package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;

/* 
 * This class inserts the outgoing correlation ID as an additional JMS Message string property.
 * Class is a companion to JMSServerCorrelationTracer.
 */
public class JMSClientCorrelationTracer extends ClientCorrelationTracer {

	public JMSClientCorrelationTracer(IAgent anAgent, AttributeListing anAttributeListing, ProbeIdentification aProbeId, Object aSampleTracedObject) {
		super(anAgent,anAttributeListing,aProbeId,aSampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int inTracerIndex, InvocationData inInvocationData) {
		if (TibcoBWUtils.correlationJMSInsertionEnabled()) { // Only invoked for JMS Client Connection if insertion is on
			super.ITracer_finishTrace(inTracerIndex, inInvocationData);
		}
	}

	@Override
	public void ITracer_startTrace(int inTracerIndex, InvocationData inInvocationData) {
		try {
			if (TibcoBWUtils.correlationJMSInsertionEnabled()) { // Only invoked for JMS Client Connection if insertion is on
				// The JMS message is the second invocation argument. A null message or a null
				// correlation ID leaves it untouched.
				Object message = inInvocationData.getInvocationParameterAsObject(1); // get the outgoing JMS message
				if (message != null) {
					SharedCrossProcessData localCrossProcessDataCache = getComponentTracer().getCrossProcessDataCache(); // get the cross process data cache
					localCrossProcessDataCache.markNextCrossProcessCallAsNonBlocking(); // mark the next thread as not blocking
					String tmpCorId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
					if (tmpCorId != null) {
						// Sets "CorID" as a string property through reflection, so no JMS API
						// types are needed at compile time.
						Method mSetStringProperty = message.getClass().getMethod("setStringProperty",String.class,String.class);
						mSetStringProperty.setAccessible(true);
						mSetStringProperty.invoke(message,"CorID",tmpCorId);
					}
				}
			}
		} catch (Exception t) {
		    fLogger.error("JMSClientCorrelationTracer ITracer_startTrace exception "+TibcoBWUtils.dumpStackTrace(t));
		}
	}

}
