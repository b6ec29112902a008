/*
 * Mirrors the lookups of WebServicesServerFormatter: the namespace comes via the invocation
 * object's header soaplet and service config, the operation name via its body soaplet, and the URI
 * from the invocation's second parameter. getKey builds a blame component from the node display
 * name and the namespace, and also records that namespace on the invocation data. Each getter
 * reports exceptions to the shared error handler and returns a fixed Unknown label instead of a
 * null, blank or failed value, so the key's namespace element is never null.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.ca.apm.agent.extension.tibcobw.nameformatter.BWGenericFormatterHC;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.IBlameComponent;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;

public class WebServicesServerFormatterHC extends BWGenericFormatterHC {

    /**
     * Lets reflection exceptions propagate to getNamespace, whose catch turns them into
     * "UnknownNamespace"; the config argument must be non-null.
     */
    private String getServiceConfigNamespace(Object mConfig) throws
            NoSuchFieldException,
            IllegalAccessException,
            NoSuchMethodException,
            InvocationTargetException {
        String result = null;
        // C_SOAP_SERVICE_CONFIG is declared further down; as a static constant it can be used here
        // regardless of declaration order.
        if (mConfig.getClass().getSimpleName().equalsIgnoreCase(C_SOAP_SERVICE_CONFIG)) {
            result = (String) TibcoReflectionUtils.getMSoapServiceConfigGetConcreteWsdlNamespace(mConfig);
        } else {
            // For any other config class, take the endpoint name field and its namespace URI,
            // leaving null if that field is null.
            Object endpointName = TibcoReflectionUtils.getFSoapServiceConfigAdapterEndpointName(mConfig);
            if (endpointName != null) {
                result = (String) TibcoReflectionUtils.getMExpandedNameGetNamespaceURI(endpointName);
            }
        }
        return result;
    }

    public WebServicesServerFormatterHC(IAgent agent) {
        super(agent);
    }

    /**
     * Builds a two-element key of node display name and namespace. For example, node "Svc" with
     * namespace "urn:a" gives the pair ("Svc", "urn:a"), while a failed lookup gives ("Svc",
     * "UnknownNamespace").
     */
    public IBlameComponent getKey(IModuleFeedbackChannel iModuleFeedbackChannel, String nodeDisplayName, InvocationData data) {
			String namespace = getNamespace(data);
// Stores the resolved namespace on the invocation data under this key, so it stays with the same
// invocation after the key is built.
data.put("com.ca.apm.agent.extension.tibcobw.NamespaceKey", namespace);
		// Unlike the getters, this debug call has no isDebugEnabled check, so the message string
		// is built on every call.
		TibcoBWUtils.getLogger().debug("WebServicesServerFormatterHC getKey " + namespace);
        return ABlameComponent.getArrayInstance(new Object[]{nodeDisplayName, namespace});
    }

    /**
     * Compared case-insensitively against the config's simple class name in
     * getServiceConfigNamespace.
     */
    public static final String C_SOAP_SERVICE_CONFIG = "SoapServiceConfig";

   

    /**
     * A null invocation object, header soaplet or service config each leave namespace null, which
     * the return turns into "UnknownNamespace".
     */
    public String getNamespace(InvocationData data) {
        String namespace = null;

        boolean debug = TibcoBWUtils.getLogger().isDebugEnabled();
        try {

            Object invObj = data.getInvocationObject();
            if (invObj != null) {

                Object xDataSoaplet = TibcoReflectionUtils.getFDefaultSoapApplicationHeaderSoaplet(invObj);

                if (xDataSoaplet != null) {

                    Object mSoapServiceConfig = TibcoReflectionUtils.getFXDataAdapterSoapletISoapServiceConfig(xDataSoaplet);

                    if (mSoapServiceConfig != null) {
                        namespace = getServiceConfigNamespace(mSoapServiceConfig);
                    }
                }
            }
            if (debug) {
                // Logs under the WebServicesServerFormatter prefix, the same text as the non-HC
                // class.
                TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getNamespace: " + namespace);
            }

        } catch (Exception e) {
            TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_NAME", e);
        }

        return namespace != null && namespace.trim().length() != 0 && !namespace.equals("UnknownNamespace") ? namespace
                        : "UnknownNamespace";
    }

    /**
     * The operation name comes from a field of the body soaplet; a non-String value fails the
     * cast, is caught, and yields "UnknownOperationName".
     */
    public String getOperationName(InvocationData data) {
        String opname = null;
        boolean debug = TibcoBWUtils.getLogger().isDebugEnabled();
        try {
            Object dSoapApplication = data.getInvocationObject();

            if (dSoapApplication != null) {

                Object xDataAdapSoaplet = TibcoReflectionUtils.getFDefaultSoapApplicationBodySoaplet(dSoapApplication);
                if (xDataAdapSoaplet != null) {
                    opname = (String) TibcoReflectionUtils.getFXDataAdapterSoapletOperationName(xDataAdapSoaplet);
                }
            }
            if (debug) {
                TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getOperationName: " + opname);
            }
        } catch (Exception e) {
            TibcoBWUtils.handleError(getAgent(),
                            "ERROR_IN_WEBSERVICE_OPERATION_NAME", e);
        }

        return opname != null && opname.trim().length() != 0 && !opname.equals("UnknownOperationName") ? opname
                        : "UnknownOperationName";
    }

    public String getWebServiceURI(InvocationData data) {
        String webServiceURI = null;
        boolean debug = TibcoBWUtils.getLogger().isDebugEnabled();
        try {
            // Index 1 is the second invocation argument, treated as the SOAP message whose
            // transport context supplies the transport URI.
            Object soapMessage = data.getInvocationParameterAsObject(1);
            if (soapMessage != null) {
                Object transportContext = TibcoReflectionUtils.getMSoapMessageGetTransportContext(soapMessage);
                if (transportContext != null) {
                    Object transportUri = TibcoReflectionUtils.getMTransportContextGetTransportUri(transportContext);
                    if (transportUri != null) {
                        webServiceURI = transportUri.toString();
                    }
                }

            }
            if (debug) {
                TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getWebServiceURI: " + webServiceURI);
            }

        } catch (Exception e) {
            TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_NAME", e);
        }

        // Null, whitespace-only or sentinel values become "UnknownServiceName".
        return webServiceURI != null && webServiceURI.trim().length() != 0 && !webServiceURI.equals("UnknownServiceName") ? webServiceURI
                        : "UnknownServiceName";
    }

}
