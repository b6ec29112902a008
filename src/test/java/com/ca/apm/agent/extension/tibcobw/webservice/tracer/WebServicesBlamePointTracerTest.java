/*
 * Checks that the blame point tracer, used with WebServicesServerFormatter, fills the {namespace},
 * {servicename} and {operationname} placeholders of its metric name. It takes the namespace from
 * the header soaplet's concrete namespace, the service from the SOAP message's transport URI and
 * the operation from the body soaplet. The component name at index 0 holds the filled template,
 * and the values are also recorded as the call's parameters. served() builds the call and trace()
 * runs the tracer's start on it.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.ca.apm.agent.extension.tibcobw.webservice.nameformatter.WebServicesServerFormatter;
import com.tibco.bw.soap.DefaultSoapApplication;
import com.tibco.bw.soap.SoapServiceConfig;
import com.tibco.bw.soap.XDataAdapterSoaplet;
import com.tibco.xml.soap.api.SoapMessage;
import com.tibco.xml.soap.api.TransportContext;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class WebServicesBlamePointTracerTest {

	private static final String CLASS = "com.tibco.bw.soap.DefaultSoapApplication";

	/** Traces a served SOAP call under the metric name; returns the call's data. */
	private static InvocationData trace(String metricName, InvocationData data) {
		// The formatter is given by class name; it expands the placeholders in METRIC_NAME.
		AttributeListing attributes = new AttributeListing().put(BlamePointTracer.METRIC_NAME, metricName)
				.put(BlamePointTracer.NAME_FORMATTER, WebServicesServerFormatter.class.getName());
		new WebServicesBlamePointTracer(TestAgent.AGENT, attributes, new ProbeIdentification(CLASS, "invoke", "()V"), null)
				.ITracer_startTrace(0, data);
		return data;
	}

	private static InvocationData served(String namespace, String operation, String uri) {
		// Only the concrete namespace, the second argument, is expected to show up; "urn:abstract"
		// does not.
		XDataAdapterSoaplet header = new XDataAdapterSoaplet(new SoapServiceConfig("urn:abstract", namespace), null);
		XDataAdapterSoaplet body = new XDataAdapterSoaplet(null, operation);
		// The arguments are the application, null and the message; the second argument of the
		// transport context is the service URI.
		return TestAgent.call(CLASS, "invoke", new DefaultSoapApplication(header, body), null,
				new SoapMessage(new TransportContext(null, uri)));
	}

	/**
	 * The strings alternate key and value; an odd count makes pairs[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<Object, Object> parameters(String... pairs) {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void blamePointReportsServiceNamespaceAndOperation() {
		InvocationData data = trace("WebServices|Server|{namespace}|{servicename}|{operationname}",
				served("urn:orders", "placeOrder", "/orders/v1"));
		// The ':' in the namespace becomes '_': "urn:orders" gives "urn_orders".
		assertEquals("WebServices|Server|urn_orders|/orders/v1|placeOrder", data.getComponentNameAt(0));
		assertEquals(parameters("servicename", "/orders/v1", "namespace", "urn_orders", "operationname", "placeOrder"),
				data.getParameters());
	}

	@Test
	public void unknownOperationIsTheProbeMethodAndEmptyValuesAreLeftOut() {
		InvocationData data = trace("WebServices|Server|{servicename}", served("urn:x", "op", "/billing"));
		assertEquals("WebServices|Server|/billing", data.getComponentNameAt(0));
		// With no {operationname} in the template, the operation is reported as the probe method
		// "invoke" rather than "op", and the namespace is left out.
		assertEquals(parameters("servicename", "/billing", "operationname", "invoke"), data.getParameters());

		data = served("urn:x", "op", "/billing");
		// Empty values set in advance under these keys take precedence over what the call carries.
		// That removes servicename even though the message still holds "/billing".
		data.put("com.ca.apm.agent.extension.tibcobw.NamespaceKey", "");
		data.put("com.ca.apm.agent.extension.tibcobw.OperationNameKey", "");
		data.put("com.ca.apm.agent.extension.tibcobw.ServiceNameKey", "");
		assertEquals(parameters("operationname", "invoke"), trace("WebServices|Server", data).getParameters());
	}
}
