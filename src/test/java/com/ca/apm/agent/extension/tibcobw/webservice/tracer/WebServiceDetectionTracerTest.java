/*
 * Checks that the detection tracer reads the namespace, operation and URI of the requestor held by
 * a SoapSendReceiveActivity and puts them into the thread's RequestParameterContainer. The URI
 * comes from the endpoint URL of an HTTP requestor, or from the URL under which a JMS requestor's
 * engine configuration lists a service. A value that is null, empty or blank, or that cannot be
 * read, is replaced by the matching K_UNKNOWN_ constant. detect() runs each case and
 * assertRequest() compares all three keys.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.ca.apm.agent.extension.tibcobw.transport.tracer.RequestParameterContainer;
import com.tibco.bw.soap.SoapCommonConfig;
import com.tibco.bw.soap.SoapEndpointConfiguration;
import com.tibco.bw.soap.SoapEngineConfig;
import com.tibco.bw.soap.SoapSendReceiveActivity;
import com.tibco.bw.soap.share.reqrep.SoapHttpRequestor;
import com.tibco.bw.soap.share.reqrep.SoapJmsRequestor;
import com.tibco.bw.soap.share.reqrep.SoapRequestor;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

import org.junit.Test;

public class WebServiceDetectionTracerTest {

	/**
	 * One tracer serves all cases, because the values it finds go into the per-thread container
	 * rather than into the tracer.
	 */
	private static final WebServiceDetectionTracer TRACER = new WebServiceDetectionTracer(TestAgent.AGENT,
			new AttributeListing(), new ProbeIdentification("com.tibco.bw.soap.SoapSendReceiveActivity", "eval", "()V"), null);

	/** Traces a call of the activity and returns what the thread's request container then holds. */
	private static Map<String, String> detect(Object activity) {
		// Clearing the container first means the map returned below holds only what this call
		// wrote.
		RequestParameterContainer.get().clear();
		TRACER.ITracer_startTrace(0, TestAgent.call("com.tibco.bw.soap.SoapSendReceiveActivity", "eval", activity));
		// Finish gets null data, and the values must still be in the container afterwards.
		TRACER.ITracer_finishTrace(0, null);
		return RequestParameterContainer.get();
	}

	private static void assertRequest(String namespace, String operation, String uri, Map<String, String> request) {
		assertEquals(namespace, request.get(WebServiceDetectionTracer.NAMESPACE));
		assertEquals(operation, request.get(WebServiceDetectionTracer.OPERATION));
		assertEquals(uri, request.get(WebServiceDetectionTracer.URI));
	}

	@Test
	public void httpAndJmsRequestsAreDetected() {
		SoapRequestor http = new SoapHttpRequestor(new SoapCommonConfig("urn:orders"), "placeOrder",
				new SoapEndpointConfiguration("http://orders.example:8080/svc"));
		assertRequest("urn:orders", "placeOrder", "http://orders.example:8080/svc", detect(new SoapSendReceiveActivity(http)));

		SoapEngineConfig engine = new SoapEngineConfig();
		// The tracer only needs the URL key; the service configuration object listed under it does
		// not matter.
		engine.addServiceConfig("jms:queue:billing.request", new Object());
		SoapRequestor jms = new SoapJmsRequestor(new SoapCommonConfig("urn:billing"), "charge", engine);
		assertRequest("urn:billing", "charge", "jms:queue:billing.request", detect(new SoapSendReceiveActivity(jms)));
	}

	@Test
	public void missingOrBlankValuesAreUnknown() {
		String ns = WebServiceDetectionTracer.K_UNKNOWN_NAMESPACE, op = WebServiceDetectionTracer.K_UNKNOWN_OPERATION,
				uri = WebServiceDetectionTracer.K_UNKNOWN_WEBSERVICE;
		// The activity has no requestor, so every lookup ends in an unknown value.
		assertRequest(ns, op, uri, detect(new SoapSendReceiveActivity(null)));
		assertRequest(ns, op, uri, detect(new SoapSendReceiveActivity(
				new SoapHttpRequestor(new SoapCommonConfig(" "), "", new SoapEndpointConfiguration("  ")))));
		assertRequest(ns, op, uri, detect(new SoapSendReceiveActivity(
				new SoapJmsRequestor(new SoapCommonConfig(null), null, new SoapEngineConfig()))));
		// An HTTP requestor with null configurations yields unknown values, with no exception.
		assertRequest(ns, op, uri, detect(new SoapSendReceiveActivity(new SoapHttpRequestor(null, null, null))));
		// an object that is no send/receive activity: the reflective lookups fail and are logged
		assertRequest(ns, op, uri, detect("not an activity"));
	}
}
