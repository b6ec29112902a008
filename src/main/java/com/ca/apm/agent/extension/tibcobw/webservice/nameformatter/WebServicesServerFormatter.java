/*
 * Extracts the namespace, operation name and transport URI of a web service invocation. The
 * namespace is read through the invocation object's header soaplet, the operation name through its
 * body soaplet, and the URI from the invocation's second parameter. The namespace rule sits in a
 * private helper that lets reflection exceptions escape, so the public getter's catch block
 * handles them. Each public getter reports exceptions to the shared error handler and returns a
 * fixed Unknown label for a null, blank or failed result, never null.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.ca.apm.agent.extension.tibcobw.nameformatter.BWGenericFormatter;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

import java.lang.reflect.InvocationTargetException;

public class WebServicesServerFormatter extends BWGenericFormatter {
	public static final String C_SOAP_SERVICE_CONFIG = "SoapServiceConfig";

	public WebServicesServerFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Requires a non-null config. A class whose simple name matches C_SOAP_SERVICE_CONFIG
	 * (ignoring case) gives its concrete WSDL namespace; any other class gives its endpoint name's
	 * namespace URI, or null when that endpoint name is null.
	 */
	private String getServiceConfigNamespace(Object mSoapServiceConfig)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, NoSuchFieldException {
		String namespace = null;
		if (mSoapServiceConfig.getClass().getSimpleName()
				.equalsIgnoreCase(C_SOAP_SERVICE_CONFIG)) {
			namespace = (String) TibcoReflectionUtils
					.getMSoapServiceConfigGetConcreteWsdlNamespace(mSoapServiceConfig);
		} else {
			Object endpointName = TibcoReflectionUtils
					.getFSoapServiceConfigAdapterEndpointName(mSoapServiceConfig);
			if (endpointName != null) {
				namespace = (String) TibcoReflectionUtils
						.getMExpandedNameGetNamespaceURI(endpointName);
			}

		}

		return namespace;
	}

	/**
	 * Path: the invocation object, then its header soaplet, then that soaplet's service config,
	 * then the helper above; a null at any step leaves "UnknownNamespace".
	 */
	public String getNamespace(InvocationData data) {
		String namespace = null;

		boolean debug = TibcoBWUtils.getLogger().isDebugEnabled();
		try {

			Object invObj = data.getInvocationObject();
			if (invObj != null) {

				Object xDataSoaplet = TibcoReflectionUtils
						.getFDefaultSoapApplicationHeaderSoaplet(invObj);

				if (xDataSoaplet != null) {

					Object mSoapServiceConfig = TibcoReflectionUtils
							.getFXDataAdapterSoapletISoapServiceConfig(xDataSoaplet);

					if (mSoapServiceConfig != null) {
						namespace = getServiceConfigNamespace(mSoapServiceConfig);
					}
				}
			}
			if (debug) {
				TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getNamespace: " + namespace);
			}

		} catch (Exception  e) {
			TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_NAME", e);
		}

		return namespace != null && namespace.trim().length() != 0 && !namespace.equals("UnknownNamespace") ? namespace
				: "UnknownNamespace";
	}

	/**
	 * Reads the operation name field of the body soaplet, whereas getNamespace starts from the
	 * header soaplet.
	 */
	public String getOperationName(InvocationData data) {
		String opname = null;
		boolean debug = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			Object dSoapApplication = data.getInvocationObject();

			if (dSoapApplication != null) {

				Object xDataAdapSoaplet = TibcoReflectionUtils
						.getFDefaultSoapApplicationBodySoaplet( dSoapApplication);
				if (xDataAdapSoaplet != null) {
					opname = (String) TibcoReflectionUtils
							.getFXDataAdapterSoapletOperationName(xDataAdapSoaplet);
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
			// Index 1 is the invocation's second argument, used as the SOAP message; a null
			// argument gives "UnknownServiceName".
			Object soapMessage = data.getInvocationParameterAsObject(1);
			if (soapMessage != null) {
				Object transportContext = TibcoReflectionUtils
						.getMSoapMessageGetTransportContext(soapMessage);
				if (transportContext != null) {
					// Takes the transport context's transport URI, not its URL.
					Object transportUri = TibcoReflectionUtils
							.getMTransportContextGetTransportUri(transportContext);
					if (transportUri != null) {
						webServiceURI = transportUri.toString();
					}
				}
				
			}
			if (debug)
				TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getWebServiceURI: " + webServiceURI);

		} catch (Exception  e) {
			TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_NAME", e);
		}

		// Whitespace-only values such as " " trim to length 0 and are replaced by the label too.
		return webServiceURI != null && webServiceURI.trim().length() != 0 && !webServiceURI.equals("UnknownServiceName") ? webServiceURI
				: "UnknownServiceName";
	}

}
