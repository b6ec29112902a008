/*
 * Tags a job's process context with correlation data when the traced call finishes. It reads the
 * context map from the invoked object through a reflected field, or starts a new map when none can
 * be read. Only when the map has no CorID entry does it build a new correlation ID and store
 * either the serializable cross-process instance or its string form under CorID. The map is then
 * written back, and with MBBS enabled a frontend entry is added for the ID if none exists yet; the
 * superclass finish runs afterwards.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;

/* 
 * This class inserts a new correlation ID into the context map of the job's process context,
 * unless one is already present.
 */
public class JobCreatorCorrelationTracer extends CorrelationTracer {

	public JobCreatorCorrelationTracer(IAgent anAgent, AttributeListing anAttributeListing, ProbeIdentification aProbeId, Object aSampleTracedObject) {
		super(anAgent,anAttributeListing,aProbeId,aSampleTracedObject);
	}

	/**
	 * Puts the data under CorID and registers an MBBS frontend only when none is recorded for the
	 * cache's current correlation ID and invocation data is present. It then writes the map back,
	 * which is what attaches a newly created map to the process context.
	 */
	private void storeCorrelationData(Object correlationData,  HashMap ctxMap,InvocationData inInvocationData,boolean localDebugEnabled,Object processContext,SharedCrossProcessData localSharedCrossProcessDataCache)
	{
		if (localDebugEnabled) {
			fLogger.debug("JobCreatorCorrelationTracer::ITracer_finishTrace Inserting Correlation Id "+correlationData);
		}
		ctxMap.put("CorID", correlationData);
		if (TibcoBWUtils.isMBBSEnabled()) {
			String corId = localSharedCrossProcessDataCache.getCorrelationID();
			if (TibcoMBBSUtil.getFrontend(corId)==null && inInvocationData!=null)
			{
				TibcoMBBSUtil.addFrontendEntry(corId, inInvocationData);
				if (localDebugEnabled) {fLogger.debug("JobCreatorCorrelationTracer:: Adding frontend: "+TibcoMBBSUtil.getLastFrontendCursor(inInvocationData)+" for id:"+corId);}
			}
		}
		setProcessContextMap(processContext, ctxMap);
	}
	
	/**
	 * Returns null instead of throwing when the field cannot be read, so the caller falls back to
	 * a new empty map.
	 */
	private HashMap getProcessContextMap(Object processContext) {
		HashMap ctxMap = null;
		try {
		   ctxMap = ((HashMap) TibcoReflectionUtils.getFJobM(processContext).get(processContext));
		} catch (Exception e) {
		   fLogger.info("Exception in getProcessContextMap :", e);
		}
		
		return ctxMap;
	}
	
	@Override
	public void ITracer_finishTrace(int inTracerIndex, InvocationData inInvocationData) {
		Object processContext = inInvocationData.getInvocationObject();
		boolean localDebugEnabled = fLogger.isDebugEnabled();
		
		try {
			Object correlationData = null;
			HashMap ctxMap = null;
			if (processContext !=null)
			  ctxMap = getProcessContextMap(processContext);
			if ( ctxMap == null ) {
				//create a new map
				ctxMap = new HashMap();
			}
			
			// When the map already holds CorID, it is left unchanged and no new correlation ID is
			// created.
			if (!ctxMap.containsKey("CorID")) {
				new CorrelationId(); // Create and initialize our CorrelationID
				SharedCrossProcessData localSharedCrossProcessDataCache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache(); // get the cross process data cache
				localSharedCrossProcessDataCache.markNextCrossProcessCallAsNonBlocking(); // mark the next thread as not blocking
				// This decides the stored type: the serializable instance when serialization is
				// on, otherwise the string from ThreadCorrelationId.
				if(TibcoBWUtils.isSerializationEnabled()){
					correlationData = localSharedCrossProcessDataCache.getOutgoingSerializableInstance();
					fLogger.debug("Cross Process data serialization is enabled, if checkpoints are failing change the property value to false");
				}else
				 correlationData = new ThreadCorrelationId().getOutgoingStringFromInstance(); // get the correlation ID and serialize it as a string
				// A null result stores nothing, so the process context map is not written back
				// either.
				if (correlationData != null) {
					 storeCorrelationData(correlationData, ctxMap,inInvocationData,localDebugEnabled,processContext,localSharedCrossProcessDataCache);
				 }
			}
		} catch (Exception e) {
			fLogger.error("JobCreatorCorrelationTracer:ITracer_finishTrace : Unexpected Error.", e);
			TibcoBWUtils.dumpStackTrace(e);
		}
		// Runs after the try, so the superclass finish still happens when tagging fails.
		super.ITracer_finishTrace(inTracerIndex, inInvocationData);
	}

	/** Sets the context map of the process context */
	private void setProcessContextMap(Object processContext, HashMap ctxMap) {
		try {
			TibcoReflectionUtils.getFJobM(processContext).set(processContext, ctxMap);
		} catch (Exception e) {
		   fLogger.info("Exception in setProcessContextMap :", e);
		}

	}
}
