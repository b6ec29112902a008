/*
 * Derives the namespace, operation name and URL of a web service invocation by reading the
 * instrumented invocation object through reflection helpers. Each getter walks a chain of fields
 * or methods from that object, stops at the first null link and turns the end value into a string.
 * Any exception on the way goes to the shared error handler. A missing, blank or failed value is
 * replaced by a fixed Unknown label, so callers never get null.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.ca.apm.agent.extension.tibcobw.nameformatter.BWGenericFormatter;
import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

public class WebServicesFormatter extends BWGenericFormatter {
	/**
	 * Simple class name that selects the direct WSDL-namespace getter; it is compared ignoring
	 * case, so "soapserviceconfig" also matches.
	 */
	public static final String C_SOAP_SERVICE_CONFIG = "SoapServiceConfig";
	public WebServicesFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Returns the service config's namespace, or "UnknownNamespace". A config of class
	 * SoapServiceConfig gives its concrete WSDL namespace; any other config class gives the
	 * namespace URI of its endpoint name.
	 */
	public String getNamespace(InvocationData data) {
		String namespace = null;

		// Read once before the try, so the string concatenation for the debug line below is
		// skipped when debug logging is off.
		boolean debug = TibcoBWUtils.getLogger().isDebugEnabled();
		try {

			Object invocationObject = data.getInvocationObject();
			if (invocationObject != null) {

				Object serviceConfig = TibcoReflectionUtils
						.getFDefaultXDataSoapletFinisherISoapServiceConfig(invocationObject);

				if (serviceConfig != null) {

					if (serviceConfig.getClass().getSimpleName()
							.equalsIgnoreCase(C_SOAP_SERVICE_CONFIG)) {
						namespace = (String) TibcoReflectionUtils
								.getMSoapServiceConfigGetConcreteWsdlNamespace(serviceConfig);
					} else {
						// The field name is looked up in the helper's map under this key rather
						// than written here; a null endpoint name leaves the namespace null.
						Object endpointName = TibcoBWUtils.getField(serviceConfig, BWObfuscationHelper.getInstance().getMap().get("F_SoapServiceConfigAdapter_endpointName"));
						if(endpointName != null){
							namespace = (String) TibcoReflectionUtils.getMExpandedNameGetNamespaceURI(endpointName);
						}
						
					}
				}
			}
			if (debug) {
				TibcoBWUtils.getLogger().debug("WebServicesFormatter:getNamespace: " + namespace);
			}

		} catch (Exception e) {
			// Any reflection failure, or a non-String result failing the cast with
			// ClassCastException, lands here and leaves the value null, so the fallback label is
			// returned.
			TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_NAME", e);
		}

		// Null, whitespace-only (for example "  ", trimmed length 0) or already-sentinel values
		// all collapse to "UnknownNamespace".
		return namespace != null && namespace.trim().length() != 0 && !namespace.equals("UnknownNamespace")
				? namespace : "UnknownNamespace";
	}

	public String getOperationName(InvocationData data) {
		String opname = null;
		boolean debug = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			Object invocationObject = data.getInvocationObject();
			if (invocationObject != null) {

				Object operationContext = TibcoReflectionUtils
						.getFDefaultXDataSoapletFinisherOperationContext(invocationObject);

				if (operationContext != null) {
					opname = (String) TibcoReflectionUtils
							.getMOperationContextGetOperationName(operationContext);
				}
			}
			if (debug) {
				TibcoBWUtils.getLogger().debug("WebServicesFormatter:getOperationName: " + opname);
			}

		} catch (Exception e) {
			TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", e);
		}

		return opname != null && opname.trim().length() != 0 && !opname.equals("UnknownOperationName")
				? opname : "UnknownOperationName";
	}

	/**
	 * Follows the invocation object to its SOAP message, then that message's transport context,
	 * then the context's URL, and uses the URL's toString as the URI. Any null link gives
	 * "UnknownServiceName".
	 */
	public String getWebServiceURI(InvocationData data) {
		String webServiceURI = null;
		boolean debug = TibcoBWUtils.getLogger().isDebugEnabled();

		try {
			Object invocationObject = data.getInvocationObject();
			if (invocationObject != null) {
				Object defaultSoapMessage = TibcoReflectionUtils
						.getFDefaultXDataSoapletFinisherSoapMessage(invocationObject);

				if (defaultSoapMessage != null) {

					Object transportContext = TibcoReflectionUtils.getMSoapMessageGetTransportContext(defaultSoapMessage);
					if (transportContext != null) {
						Object url = TibcoReflectionUtils.getMTransportContextGetUrl(transportContext);
						if (url != null) {
							webServiceURI = url.toString();
						}

					}

				}

			}
			if (debug)
				TibcoBWUtils.getLogger().debug("WebServicesFormatter:getWebServiceURI: " + webServiceURI);
		} catch (Exception e) {
			// Shares the error key used for namespace failures.
			TibcoBWUtils.handleError(this.getAgent(), "ERROR_IN_WEBSERVICE_NAME", e);
		}

		return webServiceURI != null && webServiceURI.trim().length() != 0 && !webServiceURI.equals("UnknownServiceName")
				? webServiceURI : "UnknownServiceName";
	}
}
