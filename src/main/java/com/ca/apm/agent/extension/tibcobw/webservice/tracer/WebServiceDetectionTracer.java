/*
 * Tracer factory that records the web-service namespace, operation name and endpoint URI at the
 * start of each traced call. It derives them by reflection from the invoked activity object and
 * stores them under 'namespace', 'operation' and 'uri' in the container from
 * RequestParameterContainer.get(). Each getter walks from the activity to its requestor and on to
 * a config object, logs the result at debug level, and returns a fixed Unknown placeholder when
 * the value is null, blank, or already that placeholder. Reflection errors go to the shared
 * handler. The end, abort and finish hooks are empty, so start is the only hook that does work.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import com.ca.apm.agent.extension.tibcobw.transport.tracer.RequestParameterContainer;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class WebServiceDetectionTracer extends ASingleInstanceTracerFactoryHC
{
    /**
     * Class name compared case-insensitively to choose the JMS branch in getRequestorUri.
     */
    private static final String C_SOAP_JMS_REQUESTOR = "com.tibco.bw.soap.share.reqrep.SoapJmsRequestor";
    public static final String ERROR_IN_WEBSERVICE_NAME = "ERROR_IN_WEBSERVICE_NAME";
    public static final String K_UNKNOWN_NAMESPACE = "UnknownNamespace";
    public static final String K_UNKNOWN_OPERATION = "UnknownOperationName";
    public static final String K_UNKNOWN_QUEUE_NAME = "UnknownQueue";
    public static final String K_UNKNOWN_QUEUE_TYPE = "UnknownQueueType";
    public static final String K_UNKNOWN_WEBSERVICE = "UnknownServiceName";
    public static final String KUNKNOWNTRANSPORT = "UnknownTransport";
    /**
     * Keys under which ITracer_startTrace stores the three values in the request parameter
     * container.
     */
    public static final String NAMESPACE = "namespace"; //$NON-NLS-1$
    public static final String OPERATION = "operation"; //$NON-NLS-1$
    public static final String URI = "uri"; //$NON-NLS-1$

    public WebServiceDetectionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement)
    {
       
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
    {
      
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
    {
       
    }
    /**
     * Reads the endpoint from a requestor. The JMS requestor class goes through its engine
     * config's URL map; any other class goes through its HTTP endpoint config. The result is null
     * when a config is missing.
     */
    private String getRequestorUri(Object requestor) throws NoSuchFieldException, IllegalAccessException 
    {
        String webServiceURI = null;
        
        if (requestor.getClass().getName()
            .equalsIgnoreCase(C_SOAP_JMS_REQUESTOR))
        {
            Object engineConfig = TibcoReflectionUtils.getFSoapRequestorSoapEngineConfig(requestor);
            if (engineConfig != null)
            {
                //  Convert the config to a map
                Map urlToServiceConfigListMap = (Map)TibcoReflectionUtils.getFSoapEngineConfigUrlToServiceConfigListMap(engineConfig);
                if (urlToServiceConfigListMap != null)
                {
                    //  Walk the map and look up the keys
                    Collection col = urlToServiceConfigListMap.keySet();
                    // The loop keeps only the last key the iterator yields, e.g. keys a then b
                    // give 'b'; an empty map leaves null.
                    for (Iterator itr = col.iterator(); itr.hasNext();)
                    {
                        webServiceURI = itr.next().toString();
                    }
                }
            }
        }
        else        
        {
            Object endpointConfig = TibcoReflectionUtils.getFSoapHttpRequestorSoapEndpointConfig(requestor);
            if (endpointConfig != null)
            {
                // The value is cast to String; a value of another type throws and is caught in
                // getWebServiceURI.
                webServiceURI = (String) TibcoReflectionUtils.getFSoapEndpointConfigurationkString(endpointConfig);
            }
        }
        return webServiceURI;
    }

    /**
     * Reflection exceptions pass to the caller, which catches them; the result is null when the
     * activity has no requestor.
     */
    private String getSoapSendReceiveUri(Object soapSendReceive) throws NoSuchFieldException, IllegalAccessException 
    {
        String webServiceURI = null;

        //  Read the Requestor
        Object requestor = TibcoReflectionUtils.getFSoapSendReceiveActivityRequestor(soapSendReceive);
        if (requestor != null)
        {
            webServiceURI = getRequestorUri(requestor);
        }

        return webServiceURI; 
    }
    
    /**
     * Path is activity, then requestor, then service config, then WSDL namespace; any null link
     * leaves the namespace null.
     */
    public String getNamespace(InvocationData data)
    {
        String namespace = null;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

        try
        {
            Object soapSendReceive = data.getInvocationObject();
            if (soapSendReceive != null)
            {
                //  Read the Requestor
                Object requestor = TibcoReflectionUtils.getFSoapSendReceiveActivityRequestor(soapSendReceive);
                if (requestor != null)
                {
                    //  Get the namespace
                    Object service = TibcoReflectionUtils.getFSoapRequestorISoapServiceConfig(requestor);
                    if (service != null)
                    {
                        namespace = (String) TibcoReflectionUtils.getFSoapCommonConfigWsdlNamespace(service);
                    }
                }
            }
            if(isDebugEnabled)
            {
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getNamespace: " + namespace);
            }
        }
        catch (Exception e)
        {
            // After the error is reported, execution falls through to the placeholder check below.
            TibcoBWUtils.handleError(getAgent(), ERROR_IN_WEBSERVICE_NAME, e);
        }
        
        // Null, '' or '  ' all give 'UnknownNamespace'; a real namespace is returned as is,
        // untrimmed.
        return (namespace != null && namespace.trim().length() != 0 && !namespace.equals(K_UNKNOWN_NAMESPACE)) ? namespace : K_UNKNOWN_NAMESPACE;
    }
    
     /**
      * Same pattern as getNamespace, but the operation name is read directly from the requestor.
      */
     public String getOperationName(InvocationData data)
    {
        String operationName = null;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

        try
        {
            Object soapSendReceive = data.getInvocationObject();
            if (soapSendReceive != null)
            {
                //  Read the Requestor
                Object requestor = TibcoReflectionUtils.getFSoapSendReceiveActivityRequestor(soapSendReceive); 
                if (requestor != null)
                {
                    //  Get the operation
                    operationName = (String) TibcoReflectionUtils.getFSoapRequestorOperationName(requestor);  
                }
            }
            if(isDebugEnabled)
            {
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getOperationName: " + operationName);
            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", e);
        }
        
        // Null or blank gives 'UnknownOperationName'.
        return (operationName != null && operationName.trim().length() != 0 && !operationName.equals(K_UNKNOWN_OPERATION)) ? operationName : K_UNKNOWN_OPERATION;
    }
    
    /**
     * Delegates the lookup to getSoapSendReceiveUri and maps null or blank to
     * 'UnknownServiceName'.
     */
    public String getWebServiceURI(InvocationData data)
    {
        String webServiceURI = null;
        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

        try
        {
            Object soapSendReceive = data.getInvocationObject();
            if (soapSendReceive != null)
            {
                webServiceURI = getSoapSendReceiveUri(soapSendReceive); 
            }
            if(isDebugEnabled)
            {
                TibcoBWUtils.getLogger().debug("WebServicesClientFormatter.getWebServiceURI: " + webServiceURI);
            }
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(getAgent(), ERROR_IN_WEBSERVICE_NAME, e);
        }
        
        return (webServiceURI != null && webServiceURI.trim().length() != 0 && !webServiceURI.equals(K_UNKNOWN_WEBSERVICE)) ? webServiceURI : K_UNKNOWN_WEBSERVICE;
    }
    
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        
    }

    /**
     * Each getter returns a placeholder instead of null, so every key gets a value. Values are
     * written in the order namespace, operation, uri, with a separate get() call for each put.
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        try
        {
            RequestParameterContainer.get().put(NAMESPACE, getNamespace(data));
            RequestParameterContainer.get().put(OPERATION, getOperationName(data));
            RequestParameterContainer.get().put(URI, getWebServiceURI(data));
        }
        catch (Exception e)
        {
            TibcoBWUtils.handleError(getAgent(), ERROR_IN_WEBSERVICE_NAME, e);
        }
    }


    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    /**
     * Always false, whatever the agent state.
     */
    @Override
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

}
