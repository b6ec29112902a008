package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.transactiontrace.ThreadCorrelationId;
import com.wily.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;

/**
 * Carries the correlation data of a process through its process context map,
 * so that work continued in another thread can be linked to the same transaction.
 */

public class ProcessCorrelationTracer extends CorrelationTracer {
	private static final String[] excludeComponents = new String[] {"WebServices|Client", "Backends|"};
	
	private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();
		
	/**
	 * Constructor. No additional work, just pass up to parent constructor.
	 * @param agent
	 * @param parameters
	 * @param probe
	 * @param sampleTracedObject
	 */
    public ProcessCorrelationTracer (IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	private void adoptContextCorrelation(HashMap ctxMap,boolean isDebugEnabled)
	{
		Object correlationData = null;
    	SharedCrossProcessData sharedCache = ComponentTracer.staticGetCrossProcessDataCache();
    	if(TibcoBWUtils.isSerializationEnabled())
    	{
    		// The same "CorID" key holds a serializable cache instance when serialization is
    		// enabled and a plain string otherwise, so both sides must agree on the setting or the
    		// cast fails.
    		correlationData = ctxMap.get("CorID");
    		//creating incoming correlation data instance
    		sharedCache.syncCache((SharedCrossProcessData.SerializableSharedCrossProcessData) correlationData);    			
    	}
    	else
    	{
    		//get the incoming correlation string
    		correlationData = ctxMap.get("CorID");    			 
    	    new ThreadCorrelationId((String)correlationData); 
    	}   	
    	if(isDebugEnabled) {fLogger.debug("ProcessCorrelationTracer Correlation ID :" + correlationData);}
    	if(isDebugEnabled) {fLogger.debug("ProcessCorrelationTracer NBThreadTxn = " + sharedCache.getStringParamIn("NBThreadTxn"));}
    	//Do not stitch webservice calls
		// Incoming callers whose node id contains "WebServices|Client" or "Backends|" have that id
		// blanked, so web service calls are not stitched to this process.
		if(ComponentTracer.staticGetCrossProcessDataCache().getIncomingCalledByNodeId().contains(excludeComponents[0])
				|| ComponentTracer.staticGetCrossProcessDataCache().getIncomingCalledByNodeId().contains(excludeComponents[1])
				) {
			ComponentTracer.staticGetCrossProcessDataCache().setIncomingCalledByNodeId("");
		}
	}
	
	//return the context map stored in the job field of the process context
	private HashMap getProcessContextMap(Object processContext)
	{
		HashMap ctxMap = null;
		try {
			// Returns null when the field cannot be read; callers then fall back to an empty map.
			ctxMap = (HashMap)TibcoReflectionUtils.getFJobM(processContext).get(processContext);
		} 
		catch (Exception e) {
			fLogger.error("Exception in getProcessContextMap :",e);				
		}
		return ctxMap;
	}
	/**
	 * Ensures a transaction trace id exists and stores the outgoing correlation data
	 * in the process context map.
	 */
	@Override
	public void ITracer_finishTrace(int traceIndex, InvocationData data)
    {
		SharedCrossProcessData crossCache = null;
		Object processContext = data.getInvocationParameterAsObject(0);
		Object correlationData = null;
		
		crossCache = getComponentTracer().getCrossProcessDataCache();
		String transactionId = crossCache.getStringParamOut("TxnTraceId");
		// A transaction trace id is created only when none is set, so an existing id is kept for
		// the whole transaction.
		if ((transactionId == null)){
				crossCache.addParamOut("TxnTraceId", sGuidGenerator.generateKey());
		}
		// A map cached in the invocation data under "Context_M" takes precedence over the one read
		// from the process context; when neither exists a fresh map is used and then written back.
		Object ctxObj = data.get("Context_M");
		HashMap ctxMap = null;
		if(ctxObj == null)
		{
			ctxMap = getProcessContextMap(processContext);
		}
		else
		{
			ctxMap = (HashMap)ctxObj;
		}
		if(ctxMap == null)
		{
			ctxMap = new HashMap();
		}

		//set the correlation id in the context map
		CorrelationId id = new CorrelationId();
		TibcoBWUtils.getLogger().debug("ProcessCorrelationTracer Correlation Id "+ id.toString());
		
		SharedCrossProcessData sharedCrossCache = getComponentTracer().getCrossProcessDataCache();
		// The hand-off to the continued process is treated as non-blocking, and this must happen
		// before the outgoing data is captured below.
		sharedCrossCache.markNextCrossProcessCallAsNonBlocking();
		
		if(TibcoBWUtils.isSerializationEnabled())
		{
			correlationData = sharedCrossCache.getOutgoingSerializableInstance();
			fLogger.debug("Cross Process data serialization is enabled, if checkpoints are failing change the property value to false");
		}
		else
		{
			correlationData = new ThreadCorrelationId().getOutgoingStringFromInstance();
		}
		// The map is written both to the process context field and to the invocation data so a
		// later start trace on the same call finds it without reflection.
		ctxMap.put("CorID",correlationData);
		setProcessContextMap(processContext,ctxMap);
		data.put("Context_M", ctxMap);
		
	}
	
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
		Object processContext = data.getInvocationParameterAsObject(0);
		boolean isDebugEnabled = fLogger.isDebugEnabled();
		try	
		{
			Object ctxObj = data.get("Context_M");			
			HashMap ctxMap = null;
			if(ctxObj == null)
			{
				ctxMap = getProcessContextMap(processContext);				
			}
			else
			{
				ctxMap = (HashMap)ctxObj;				
			}
			if(ctxMap == null)
			{
				ctxMap = new HashMap();			
			}
			// The start path only reads correlation data; a map with no "CorID" entry leaves the
			// thread uncorrelated, and any failure is logged at debug level so the traced process
			// call itself is never disturbed.
			if (ctxMap.containsKey("CorID"))
			{
				adoptContextCorrelation(ctxMap,isDebugEnabled);
			}		
		}
		catch(Exception e) 
		{
			TibcoBWUtils.getLogger().debug(e);
		}
	}
	private void setProcessContextMap(Object processContext,HashMap ctxMap)
	{
		try {
			TibcoReflectionUtils.getFJobM(processContext).set(processContext, ctxMap);
		} 
		catch (Exception e) {
			fLogger.error("Exception in setProcessContextMap :",e);				
		}
	}
}
