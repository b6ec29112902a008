/*
 * Backend tracer that reads a transport field map from the invocation object by reflection and
 * uses it in three ways. At trace start it registers a callback that copies the map into the
 * reported invocation parameters. It also reads the correlation id from the map and copies the
 * service and operation names into the invocation data. It then removes those keys, together with
 * session id and sequence number, before the base tracer starts. Session id and sequence number
 * are afterwards attached as extra parameters of the component tracer. The reflected getFieldMap
 * method is resolved once and kept in a static field shared by all instances.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServiceNameHelper;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WebServiceConsumerTracer extends BackendTracer
{
    /**
     * Empty argument arrays for the no-argument reflective lookup and invocation of getFieldMap.
     */
    private static final Class[] EMPTYCLASSARRAY = new Class[0];
    private static final Object[] EMPTYOBJECTARRAY = new Object[0];
    private static final String GET_FIELD_MAP = "getFieldMap";
    /**
     * Resolved from the class of the first transport context seen and reused for every later call
     * on any instance.
     */
    private static Method getFieldMapMethod;
    
    public static final String OPT_NAME = "OptName";
    public static final String SEQUENCE_NUMBER = "SequenceNumber";
    private static final String SEQUENCE_NUMBER_LABEL = "Sequence Number";
    
    public static final String SESSION_ID = "SessionID";
    private static final String SESSION_ID_LABEL = "Session ID";
    
    /**
     * Module tag attached to this tracer's feedback warnings, debug lines and errors.
     */
    private static Module sModule;
    private static final WebServiceNameHelper webServiceNameHelper;

    public static final String WSAP_NAME = "WSAPName";
    
    private static Method getGetFieldMapMethod() {
        return getFieldMapMethod;
    }
    
    private static void setGetFieldMapMethod(Method getFieldMapMethod) {
        WebServiceConsumerTracer.getFieldMapMethod = getFieldMapMethod;
    }

    
    static {
        sModule= new Module("Tibco WebService Consumer Tracer");
        webServiceNameHelper = new WebServiceNameHelper();
    }
    
    /**
     * Feedback channel taken from the agent at construction; used by lookupMap and by the
     * missing-correlation warning.
     */
    private IModuleFeedbackChannel feedback;
    
    public WebServiceConsumerTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object object)
    {
        super(agent, attributeListing, probeIdentification, object);
        feedback = agent.IAgent_getModuleFeedback();
    }
    
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        
        //  We create a callback that allows us to add parameters into the InvocationData object
        /**************************************************************************************
         * This callback adds the fields of the transport field map
         * to the invocation parameters
         **************************************************************************************/
        data.setParameterCallback(new IInvocationDataParameterCallback()
        {

            //  Here we see if we can pull out the parameters
            public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) 
            {
                // Calls lookupMap afresh each time parameters are collected, rather than reusing
                // the map read during startTrace.
                Map fieldMap = lookupMap(data); 
                parameters.putAll(fieldMap);
            }
        });
        
        //  Get the map
        Map fieldMap = lookupMap(data);
        // The correlation id is read under the trace-id key. When it is present, a CorrelationId
        // is built from it; otherwise only a warning is logged and tracing continues.
        String corId = (String) fieldMap.get("WilyTraceID");
        if(corId != null)
        {
            new CorrelationId(corId);
        }
        else
        {
            feedback.warn(sModule, "No correlation id found in inbound webservice request");
        }

        // 'unset' only appears in the debug line below; a missing key adds no entry to the
        // invocation data.
        String wsapName = "unset";
        String optName = "unset";

        if(fieldMap.containsKey(WSAP_NAME)) 
        {
            wsapName = (String) fieldMap.get(WSAP_NAME);
            data.put(WebServiceConsumerTracer.WSAP_NAME, fieldMap.get(WSAP_NAME));
        }
        if(fieldMap.containsKey(OPT_NAME)) 
        {
            optName = (String) fieldMap.get(OPT_NAME);
            data.put(OPT_NAME, fieldMap.get(OPT_NAME));
        }

        if(getModuleFeedback().isDebugEnabled())
        {
            getModuleFeedback().debug("Reading in new Thread - CorrelationID: " + this.getComponentTracer().getCrossProcessDataCache().getCorrelationID() + "; wsapName: " + wsapName + "; optName: " + optName);
        }
        
        //  Session ID and sequence number are reported as extra parameters
        String sessionID = (String) fieldMap.get(SESSION_ID);
        String sequenceNumber = (String) fieldMap.get(SEQUENCE_NUMBER);
        
        // The four keys are removed after their values are saved into the data and locals, and
        // before the base tracer starts.
        fieldMap.remove(WSAP_NAME);
        fieldMap.remove(SEQUENCE_NUMBER);
        fieldMap.remove(SESSION_ID);
        fieldMap.remove(OPT_NAME);
        
        // The extra parameters are added after the base start. A missing session id or sequence
        // number is passed on as null.
        super.ITracer_startTrace(tracerIndex, data); 

        this.getComponentTracer().addExtraParameter(SESSION_ID_LABEL, sessionID);
        this.getComponentTracer().addExtraParameter(SEQUENCE_NUMBER_LABEL, sequenceNumber);
    }

    /**
     * Returns the transport field map, or a new empty HashMap when no transport context is found
     * or any reflection step throws.
     */
    @SuppressWarnings("unchecked")
    private Map lookupMap(InvocationData data)
    {
        try
        {
            /**************************************************************************************
             * Resolve the transport context of the invocation object and read its
             * field map through reflection.
             **************************************************************************************/
            Object requestExecutor = data.getInvocationObject();
            // The helper extracts the transport context from the request executor, using this
            // instance's feedback channel.
            Object transportContext = webServiceNameHelper.analyzeTransportContext(requestExecutor, feedback); 
            
            if(transportContext != null) {
                // The first successful lookup keeps the method found on that context's class, and
                // later calls invoke it on whatever context they get.
                if (getGetFieldMapMethod() == null) {
                    //  Look up the getFieldMap method
                    setGetFieldMapMethod(transportContext.getClass().getMethod(GET_FIELD_MAP, EMPTYCLASSARRAY));
                    // setAccessible lets getFieldMap be invoked even when the declaring class is
                    // not public.
                    getFieldMapMethod.setAccessible(true);
                }
                feedback.debug(sModule, "LookupMap returned " + transportContext + " field is " + getFieldMapMethod);
                
                return (Map) getFieldMapMethod.invoke(transportContext, EMPTYOBJECTARRAY);
            }
        }
        catch (Exception e)
        {
            // Both the exception and a module message are reported; the empty map below is then
            // returned.
            feedback.error(e);
            feedback.error(sModule, "Error with code injection - Version change???");
        }
        return new HashMap();
        
    }

}
