/*
 * Passes a correlation id from a parent process context to a process it spawns, as the traced call
 * finishes. The invocation object is taken as the parent context and the return value as the
 * spawned one. Each context keeps a HashMap in a field reached through
 * TibcoReflectionUtils.getFJobM. The parent's map first gets a fresh outgoing correlation under
 * "CorID", and that entry is then copied into the spawned map, which is also flagged "is_Spawned".
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.wily.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;

public class SpawnedProcessCorrelationTracer extends CorrelationTracer {
    /**
     * One generator, shared by all instances, supplies "TxnTraceId" values when the cache has
     * none.
     */
    private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();

	public SpawnedProcessCorrelationTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * Returns null when the reflective read fails, for example when the field holds something
	 * other than a HashMap; callers then use an empty map.
	 */
	private HashMap getProcessContextMap(Object processContext) {
		HashMap ctxMap = null;
		try{
			
			ctxMap = ( HashMap)(TibcoReflectionUtils.getFJobM(processContext).get(processContext));
		}catch (Exception e) {
			fLogger.error("SpawnedProcessCorrelationTracer::Error in getProcessContextMap :" + TibcoBWUtils.dumpStackTrace(e));
		}
		
		return ctxMap;
	}
	
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		try {
			Object parentProcessContext = data.getInvocationObject();
			boolean debug = fLogger.isDebugEnabled();
			Object correlationData = null;
			
			// Runs before the null checks below, so the parent is tagged even when no spawned
			// context was returned.
			setCorInfoInParentProcess(parentProcessContext);
			
			Object spawnedProcessContext = data.getInvocationReturnValueAsObject();
			
			if((parentProcessContext == null) || (spawnedProcessContext == null)) {
				return; 
			}
			
			HashMap parentCtxMap = getProcessContextMap(parentProcessContext);
			HashMap spawnedCtxMap = getProcessContextMap(spawnedProcessContext); 
			
			if(parentCtxMap == null) {
				parentCtxMap = new HashMap();
			}
			
			if(spawnedCtxMap == null) {
				spawnedCtxMap = new HashMap();
			}
		  
			//Become same as Parent
			if(parentCtxMap.containsKey ("CorID")){
				
				if(TibcoBWUtils.isSerializationEnabled()) {
					// The cast matches what setCorInfoInParentProcess stored for the same
					// serialization setting: a serializable instance when enabled, a string
					// otherwise.
					correlationData = (SharedCrossProcessData.SerializableSharedCrossProcessData )parentCtxMap.get("CorID");
				}
				else {
					correlationData = (String )parentCtxMap.get("CorID");
				}					
				if (debug) {
					fLogger.debug("Found Correlation ID from Parent Job:" + correlationData);
				}
				
				if(correlationData != null) {
					spawnedCtxMap.put ("CorID", correlationData);
				}
				
				setProcessContextMap(spawnedProcessContext, spawnedCtxMap);
				
				// This put still reaches the spawned context because the map object itself was
				// stored by the line above.
				spawnedCtxMap.put("is_Spawned", "true");
				
			} else {
				
				if (debug) {
					fLogger.debug("Could not set the Correlation Id in spawned job.");
				}
			}
			
			// Hands the spawned context back as the traced method's result.
			data.IParameterizedMethodTracer_setReturnValue(spawnedProcessContext);
		} catch (Exception exception) {
			fLogger.debug("SpawnedProcessCorrelationTracer:ITracer_finishTrace : Error in correlation");
			
		}
		// Runs after a normal finish or a caught exception, but not after the early return above.
		super.ITracer_finishTrace(tracerIndex, data);
	}
	
	private void setCorInfoInParentProcess (Object parentContext){
		
		SharedCrossProcessData crossCache = null;
		Object correlationData = null;
		
		crossCache = getComponentTracer().getCrossProcessDataCache(); 
		// An existing transaction trace id is kept; a new key is added only when none is set.
		String transactionId = crossCache.getStringParamOut("TxnTraceId");
	
		if (transactionId == null)
		{
			crossCache.addParamOut("TxnTraceId", sGuidGenerator.generateKey());
		}
	
		HashMap ctxMap = getProcessContextMap(parentContext);
		if (ctxMap == null){
			ctxMap = new HashMap();
		}
		
		// The new correlation and the non-blocking mark come before the outgoing data is read, so
		// that data describes this spawn.
		new CorrelationId();
		SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
		cache.markNextCrossProcessCallAsNonBlocking();
		
		if(TibcoBWUtils.isSerializationEnabled()) {
		    correlationData = cache.getOutgoingSerializableInstance();
		} else {
			correlationData = new ThreadCorrelationId().getOutgoingStringFromInstance();
		}
		
		if(correlationData != null) {
		    ctxMap.put("CorID", correlationData);
		}
		setProcessContextMap(parentContext, ctxMap);
	}

	/**
	 * Failures are only logged at debug level, so the context keeps whatever map it had before.
	 */
	private void setProcessContextMap(Object processContext, HashMap ctxMap ) {
		try{
			
			 (TibcoReflectionUtils.getFJobM(processContext)).set(processContext, ctxMap);
		}catch (Exception e) {
			fLogger.debug("SpawnedProcessCorrelationTracer::Error in setProcessContextMap :" + e.toString());
		}
	}

}
