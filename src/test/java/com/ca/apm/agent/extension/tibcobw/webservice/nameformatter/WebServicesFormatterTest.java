/*
 * Tests the web service formatters, which fill {namespace}, {servicename} and {operationname} in a
 * template. For DefaultXDataSoapletFinisher.finish, the client formatter reads the finisher's
 * service config, operation context and message. For DefaultSoapApplication.invoke, the two server
 * formatters read its two soaplets and the message parameter. Found names are cached on the
 * invocation under separate keys, with colons turned to underscores. Missing or blank values give
 * the Unknown placeholders, which are looked up again rather than reused. The HC server formatter
 * also builds keys pairing a display name with the raw namespace.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.bw.soap.DefaultSoapApplication;
import com.tibco.bw.soap.DefaultXDataSoapletFinisher;
import com.tibco.bw.soap.OperationContext;
import com.tibco.bw.soap.SoapServiceConfig;
import com.tibco.bw.soap.SoapServiceConfigAdapter;
import com.tibco.bw.soap.XDataAdapterSoaplet;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.soap.api.SoapMessage;
import com.tibco.xml.soap.api.TransportContext;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import org.junit.Test;

public class WebServicesFormatterTest {

	private static final String TEMPLATE = "WebServices|{namespace}|{servicename}|{operationname}";
	/**
	 * The result when namespace, service and operation are all unreadable.
	 */
	private static final String UNKNOWN = "WebServices|UnknownNamespace|UnknownServiceName|UnknownOperationName";
	private static final String NS_KEY = "com.ca.apm.agent.extension.tibcobw.NamespaceKey";

	private static final WebServicesServerFormatterHC HC = new WebServicesServerFormatterHC(TestAgent.AGENT);
	private static final INameFormatter[] SERVERS = { new WebServicesServerFormatter(TestAgent.AGENT), HC };

	private static SoapMessage message(String url, String uri) {
		return new SoapMessage(new TransportContext(url, uri));
	}

	private static InvocationData client(Object config, String operation, SoapMessage message) {
		// An operation context is built only for a non-null operation, so a null operation leaves
		// the finisher without one.
		return TestAgent.call("com.tibco.bw.soap.DefaultXDataSoapletFinisher", "finish",
				new DefaultXDataSoapletFinisher(config, operation == null ? null : new OperationContext(operation), message));
	}

	private static InvocationData server(Object config, String operation, SoapMessage message) {
		// The first soaplet carries the service config and the second the operation name; the
		// message is the second parameter, after an unused object.
		return TestAgent.call("com.tibco.bw.soap.DefaultSoapApplication", "invoke", new DefaultSoapApplication(
				new XDataAdapterSoaplet(config, null), new XDataAdapterSoaplet(null, operation)), new Object(), message);
	}

	@Test
	public void namesTheClientCallAndCachesTheNames() {
		InvocationData data = client(new SoapServiceConfig("urn:abstract", "http://example.org/orders"), "getOrder",
				message("http://host:8080/orders", "/orders"));
		// Client names: the namespace comes from the config's second argument, the service from
		// the transport URL with every colon, including the port's, made an underscore, and the
		// operation from the context.
		assertEquals("WebServices|http_//example.org/orders|http_//host_8080/orders|getOrder",
				new WebServicesFormatter(TestAgent.AGENT).INameFormatter_format(TEMPLATE, data));
		assertEquals("http_//example.org/orders", data.get(NS_KEY));
		assertEquals("http_//host_8080/orders", data.get("com.ca.apm.agent.extension.tibcobw.ServiceNameKey"));
		assertEquals("getOrder", data.get("com.ca.apm.agent.extension.tibcobw.OperationNameKey"));
	}

	@Test
	public void clientAdapterNamespaceAndUnknownNames() {
		WebServicesFormatter f = new WebServicesFormatter(TestAgent.AGENT);
		assertEquals("WebServices|urn_orders|http_//h/a|op", f.INameFormatter_format(TEMPLATE,
				client(new SoapServiceConfigAdapter(ExpandedName.makeName("urn:orders", "Port")), "op", message("http://h/a", null))));
		assertEquals(UNKNOWN, f.INameFormatter_format(TEMPLATE, client(null, null, null)));
		// Blank namespace and operation count as missing, and a null URL leaves the client service
		// unknown even though a URI is present.
		assertEquals(UNKNOWN, f.INameFormatter_format(TEMPLATE, client(new SoapServiceConfig("urn:a", " "), " ", message(null, "/x"))));
	}

	@Test
	public void namesTheServerCallInBothServerFormatters() {
		for (INameFormatter f : SERVERS) {
			// Server service names come from the transport URI, not the URL: /orders:submit gives
			// /orders_submit.
			assertEquals("WebServices|urn_orders_v1|/orders_submit|submitOrder", f.INameFormatter_format(TEMPLATE,
					server(new SoapServiceConfigAdapter(ExpandedName.makeName("urn:orders:v1", "Port")), "submitOrder",
							message("http://ignored", "/orders:submit"))));
			assertEquals("WebServices|http_//ex.org/s|/s|op", f.INameFormatter_format(TEMPLATE,
					server(new SoapServiceConfig("urn:abstract", "http://ex.org/s"), "op", message(null, "/s"))));
			assertEquals(UNKNOWN, f.INameFormatter_format(TEMPLATE, server(null, null, null)));
		}
	}

	@Test
	public void cachedNamesAreReusedAndPlaceholdersLookedUpAgain() {
		INameFormatter[] all = { new WebServicesFormatter(TestAgent.AGENT), SERVERS[0], HC };
		for (INameFormatter f : all) {
			// Only the first formatter is the client, so it gets a client invocation; the null
			// message leaves the service unknown, hence the shorter template.
			InvocationData data = f == all[0] ? client(new SoapServiceConfig(null, "urn:fresh"), "op", null)
					: server(new SoapServiceConfig(null, "urn:fresh"), "op", null);
			// A cached namespace is used as is, without reading the fresh config.
			data.put(NS_KEY, "urn_cached");
			assertEquals("WebServices|urn_cached|op", f.INameFormatter_format("WebServices|{namespace}|{operationname}", data));
			// The placeholder in the cache is read again, giving urn_fresh from the config.
			data.put(NS_KEY, "UnknownNamespace");
			assertEquals("WebServices|urn_fresh|op", f.INameFormatter_format("WebServices|{namespace}|{operationname}", data));
		}
	}

	@Test
	public void hcKeyStoresTheNamespaceAndPairsItWithTheDisplayName() {
		InvocationData data = server(new SoapServiceConfig(null, "urn:key"), "op", null);
		// The key pairs the display name with the namespace as read, urn:key without underscore
		// conversion, and that value is also cached under NS_KEY.
		assertEquals(ABlameComponent.getArrayInstance(new Object[] { "Orders", "urn:key" }),
				HC.getKey(TestAgent.AGENT.IAgent_getModuleFeedback(), "Orders", data));
		assertEquals("urn:key", data.get(NS_KEY));
		// A null feedback channel is accepted, and different namespaces give unequal keys.
		assertNotEquals(HC.getKey(null, "Orders", data), HC.getKey(null, "Orders", server(new SoapServiceConfig(null, "urn:other"), "op", null)));
		assertEquals(ABlameComponent.getArrayInstance(new Object[] { "Orders", "UnknownNamespace" }),
				HC.getKey(null, "Orders", server(null, "op", null)));
	}
}
