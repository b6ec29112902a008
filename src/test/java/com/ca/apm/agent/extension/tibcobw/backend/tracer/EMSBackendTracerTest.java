/*
 * Checks that the EMS backend tracer reports under the metric name it was built with when its
 * start trace runs on a producer's send call. It also checks that the tracer adds a single
 * "messageserver" parameter, taken from the server key stored on the invocation data. A missing or
 * empty server leaves the parameters empty.
 */
package com.ca.apm.agent.extension.tibcobw.backend.tracer;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;

import org.junit.Test;

public class EMSBackendTracerTest {

	private static final String CLASS = "com.tibco.tibjms.TibjmsMessageProducer";
	private static final String SERVER_KEY = "com.ca.apm.agent.extension.tibcobw.EMSServerKey";

	/**
	 * Each call builds a new tracer and new invocation data, so nothing carries between calls. The
	 * server key is put on the data before startTrace, which is when the tracer reads it.
	 */
	private static InvocationData send(String server) {
		EMSBackendTracer tracer = new EMSBackendTracer(TestAgent.AGENT,
				new AttributeListing().put(BlamePointTracer.METRIC_NAME, "Backends|EMS"),
				new ProbeIdentification(CLASS, "send", "()V"), null);
		InvocationData data = TestAgent.call(CLASS, "send", new Object());
		if (server != null) {
			data.put(SERVER_KEY, server);
		}
		tracer.ITracer_startTrace(0, data);
		return data;
	}

	@Test
	public void emsBackendReportsMessageServer() {
		InvocationData data = send("tcp://ems-host:7222");
		assertEquals("Backends|EMS", data.getComponentNameAt(0));
		assertEquals(Collections.singletonMap("messageserver", "tcp://ems-host:7222"), data.getParameters());
	}

	@Test
	public void unknownServerAddsNoParameter() {
		assertTrue(send(null).getParameters().isEmpty());
		assertTrue(send("").getParameters().isEmpty());
	}
}
