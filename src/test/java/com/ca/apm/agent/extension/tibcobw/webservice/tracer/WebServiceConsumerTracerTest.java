/*
 * Checks that the consumer tracer reads the TransportContext field map of the RequestExecutor
 * argument at trace start. It takes the correlation ID from WilyTraceID, stores WSAPName and
 * OptName on the invocation data, and moves SessionID and SequenceNumber into the component
 * tracer's extra parameters under spaced names. The fields that remain become the data's
 * parameters. Each test body runs on a fresh thread because correlation is held per thread through
 * SharedCrossProcessData.current(), and a new thread starts with none.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.bw.soap.RequestExecutor;
import com.tibco.xml.soap.api.TransportContext;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WebServiceConsumerTracerTest {

	private static final String CLASS = "com.tibco.bw.soap.RequestExecutor";

	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own tracer.
	 */
	private final WebServiceConsumerTracer tracer = new WebServiceConsumerTracer(TestAgent.AGENT, new AttributeListing(),
			new ProbeIdentification(CLASS, "execute", "()V"), null);

	/** Runs the body in a new thread, which starts with no correlation, and rethrows what it threw. */
	private static void inNewThread(final Runnable body) throws Throwable {
		// The one-element array lets the anonymous thread hand back an assertion error, which
		// would otherwise die with the thread and let the test pass.
		final Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					body.run();
				} catch (Throwable t) {
					thrown[0] = t;
				}
			}
		};
		thread.start();
		// join() waits for the body, and its happens-before edge makes the write to thrown[0]
		// visible here.
		thread.join();
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	@Test
	public void consumerAdoptsCorrelationAndReportsTransportFields() throws Throwable {
		final TransportContext transport = new TransportContext("http://h/svc", "/svc");
		Map<String, String> fields = transport.getFieldMap();
		// Only the text before ';' becomes the correlation ID: "corr-42;CallerTxn=abc" gives
		// "corr-42".
		fields.put("WilyTraceID", "corr-42;CallerTxn=abc");
		fields.put("WSAPName", "OrderService");
		fields.put("OptName", "placeOrder");
		fields.put("SessionID", "session-7");
		fields.put("SequenceNumber", "3");
		// Region is not a field the tracer knows, so it stays in the map.
		fields.put("Region", "emea");
		inNewThread(new Runnable() {
			public void run() {
				InvocationData data = TestAgent.call(CLASS, "execute", new RequestExecutor(transport));
				tracer.ITracer_startTrace(0, data);
				assertEquals("corr-42", SharedCrossProcessData.current().getCorrelationID());
				assertEquals("OrderService", data.get(WebServiceConsumerTracer.WSAP_NAME));
				assertEquals("placeOrder", data.get(WebServiceConsumerTracer.OPT_NAME));
				Map<String, String> extra = tracer.getComponentTracer().getExtraParameters();
				assertEquals("session-7", extra.get("Session ID"));
				assertEquals("3", extra.get("Sequence Number"));
				Map<String, String> rest = new HashMap<String, String>();
				rest.put("WilyTraceID", "corr-42;CallerTxn=abc");
				rest.put("Region", "emea");
				// The four recognized fields are removed from the transport's own map, but
				// WilyTraceID is kept.
				assertEquals(rest, transport.getFieldMap());
				// The remaining fields, and only those, become the call's parameters.
				assertEquals(rest, data.getParameters());
			}
		});
	}

	@Test
	public void noTransportFieldsLeaveCorrelationAndDataAlone() throws Throwable {
		inNewThread(new Runnable() {
			public void run() {
				// The four inputs are: a transport with null values, an executor with no
				// transport, an object that is not an executor, and null. None of them may set
				// anything.
				for (Object executor : new Object[] { new RequestExecutor(new TransportContext(null, null)),
						new RequestExecutor(null), "no executor", null }) {
					InvocationData data = TestAgent.call(CLASS, "execute", executor);
					tracer.ITracer_startTrace(0, data);
					// The thread began with no correlation, so null here shows that nothing was
					// adopted.
					assertNull(SharedCrossProcessData.current().getCorrelationID());
					assertNull(data.get(WebServiceConsumerTracer.WSAP_NAME));
					assertNull(data.get(WebServiceConsumerTracer.OPT_NAME));
					assertTrue(data.getParameters().isEmpty());
				}
			}
		});
	}
}
