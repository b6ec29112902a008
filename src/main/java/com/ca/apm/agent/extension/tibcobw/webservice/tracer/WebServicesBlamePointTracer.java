/*
 * Blame-point tracer that serves as its own parameter callback. At trace start it registers itself
 * on the invocation data, stores the component name at its tracer index, and begins the
 * blame-point trace. When parameters are collected, it reads namespace, service name and operation
 * name from the invocation data. The probe's method name replaces a missing operation name, and
 * only non-empty values are added.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class WebServicesBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{

    public WebServicesBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    protected long getFilterEnablerBit()
    {
        return 8L;
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params)
    {
        // Values are read under package-qualified keys and cast to String.
        String namespace = (String) data.get("com.ca.apm.agent.extension.tibcobw.NamespaceKey");
        String servicename = (String) data.get("com.ca.apm.agent.extension.tibcobw.ServiceNameKey");
        String operationname = (String) data.get("com.ca.apm.agent.extension.tibcobw.OperationNameKey");
        // A null or empty operation name falls back to the probe's method name, e.g. 'invoke' for
        // a probe on an invoke method.
        if(operationname==null ||operationname.length()==0)
            operationname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
                
        TibcoBWUtils.getLogger().debug("WebServicesBlamePointTracer namespace: "+namespace +" servicename:"+servicename+ " operationname" +operationname);
        // Output keys are lowercase 'servicename', 'namespace' and 'operationname'. Null or empty
        // values are skipped, so an existing entry under that key is left as it is.
        if(servicename!=null && servicename.length()>0)
            params.put("servicename", servicename);
        if(namespace!=null && namespace.length()>0)
            params.put("namespace", namespace);
        if(operationname!=null && operationname.length()>0)
            params.put("operationname", operationname);
        
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // The callback is registered before the blame trace starts, so parameter collection during
        // the trace goes through this object.
        data.setParameterCallback(this);
        String component = getComponentName(data);
        // The component name is stored at this tracer's index before doStartBlamePointTrace runs.
        data.setComponentNameAt(component, tracerIndex);
        doStartBlamePointTrace(tracerIndex, data);
    }

}
