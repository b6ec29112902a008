/*
 * Blame-point tracer that reports SOAP faults. Each traced call is grouped under a blame key built
 * from its component name plus the fault suffix, and it gets a faulted transaction element that
 * carries an errors metric named after that component. When custom metrics are updated, the fault
 * text is read by reflection from the first invocation parameter. If text is found, it is logged
 * at debug level, sent as a fault snapshot and attached to the transaction. The fault metric on a
 * faulted start element is incremented whether or not text was found, and exceptions go to the
 * shared error handler.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.FaultFeature;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SOAPFaultTracer extends BlamePointTracer
{  
    /**
     * Suffix shared by the metric name, where it is joined with ':', and the blame key, where it
     * is joined with '|'; changing it renames both.
     */
    public static final String SOAP_FAULT_PER_INTERVAL = "SOAP Faults Per Interval";
    public SOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
    {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    /**
     * Builds the element for each blame component with an empty metric map and an errors metric;
     * for component 'Svc' the metric is named 'Svc:SOAP Faults Per Interval'. The remaining
     * optional arguments are passed as null.
     */
    @Override
    protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus,
        boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous,
        IBlameTransactionElement start, ProbeInformation info)
    {
        Map agentMetrics = new HashMap();
        AgentMetric[] soapFaults = createErrorsMetric(componentName + ":" + SOAP_FAULT_PER_INTERVAL);
        return FaultFeature.createFaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace,
            parent, previous, start, agentMetrics, null,  null, null, null, null, info, soapFaults);
    }
    
    /**
     * Resolves the component from the key built by getBlameKey, so calls whose component names are
     * equal look up equal keys.
     */
    @Override
    protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data)
    {
        Object key = getBlameKey(data);
        return ABlameComponent.getInstance(key);
    }
    
    /**
     * For component 'Svc' the key is 'Svc|SOAP Faults Per Interval'.
     */
    protected Object getBlameKey(InvocationData data)
    {
        return getComponentName(data) + "|" + SOAP_FAULT_PER_INTERVAL;
    }
    
    /**
     * All steps run inside one try, so a failure in the reflection or in the reporting stops the
     * fault report but does not propagate out of this method.
     */
    protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data) 
    {
        
        try
        {
            boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
            String faultText = null;
            formatParameterizedResource(data); 
            Object invObj = data.getInvocationObject();
            if (invObj != null) 
            {
                //  Read the fault text from the first invocation parameter
                Object xiNodeObject = data.getInvocationParameterAsObject(0);
                if (xiNodeObject != null)
                {
                    // The getter is located from the parameter object itself by the reflection
                    // helper and invoked with no arguments. A non-String result fails the cast
                    // below and is handled by the catch.
                    Method mAttribute = TibcoReflectionUtils.getMAttributeGetStringValue(xiNodeObject);
                    Object stringValue = mAttribute.invoke(xiNodeObject, TibcoConstants.EMPTY_OBJECT_ARRAY);
                    if (stringValue != null)
                    {
                        faultText = (String) stringValue;
                    }
                }
            }
            // Without fault text, no snapshot or decoration is sent, but the metric below is still
            // counted.
            if(faultText != null) 
            {
                // Message form is 'SOAP Fault: <component>: <text>', e.g. 'SOAP Fault: Svc: Server
                // error'.
                StringBuilder errorMessage = new StringBuilder("SOAP Fault: ").append(start.getComponentName()).append(": ").append(faultText);
                if(isDebugEnabled)
                {
                    TibcoBWUtils.getLogger().debug( errorMessage.toString());
                }
                // The same message text goes both to the snapshot and to the transaction
                // decoration.
                FaultFeature.constructAndSendFaultSnapshotToServer(data, errorMessage.toString(), getAgent());
                FaultFeature.decorateTransactionsWithFault(data, errorMessage.toString());
            }
            // Increment the fault metric
            if(start instanceof FaultedBlameTransactionElement)
            {
                // Start elements of any other type are skipped, so no fault count is added for
                // them.
                FaultedBlameTransactionElement faultelem = (FaultedBlameTransactionElement)start;
                FaultFeature.incrementFaultMetric(faultelem, data);
            }
        }
        catch(Exception e)
        {
            // The thread and the invocation data are included so the log shows which call failed.
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_SOAPFAULTTRACER Thrown in Thread " + Thread.currentThread() + "DATA IS " + data, e);
        }
        
        
    }
}
