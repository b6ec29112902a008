/*
 * Checks that the JMS send tracer sets a CorID string property on the outgoing message only after
 * the bootstrap tracer has traced the engine start call. It also checks that the tracer finds the
 * message at the parameter position implied by the probed send method's descriptor. Each trace
 * swaps System.err for an in-memory stream with agent debug on, so the tracer's log line can be
 * matched on destination and injected value. The first semicolon-separated part of CorID must
 * equal the current shared cross-process correlation ID.
 */
package com.ca.apm.agent.extension.tibcobw.jms.tracer;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.Test;

public class JMSSendCorrelationTracerTest {

	/** The probed message producer, loaded by the application's class loader. */
	public static class Producer {
		/**
		 * Returns a fixed queue, so the send(Message) case logs orders.queue; the
		 * send(Destination, Message) case instead logs the topic passed as parameter 0.
		 */
		public Object getDestination() {
			return new ActiveMQQueue("orders.queue");
		}
	}

	/**
	 * Builds the invocation the tracer receives: a probe on TibjmsMessageProducer.send with the
	 * given JVM descriptor, a fresh Producer as invoked object, and the parameters in call order.
	 */
	private static InvocationData send(String descriptor, Object... parameters) {
		return new InvocationData(new ProbeIdentification("TibjmsMessageProducer", "send", descriptor), new Producer(), parameters);
	}

	/** Traces the send as the agent does and returns what the tracer logged. */
	private static String trace(InvocationData call) {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// An autoflushing stream ensures the tracer's output is in the buffer before
		// log.toString() reads it.
		System.setErr(new PrintStream(log, true));
		TestAgent.AGENT.setDebug(true);
		try {
			new JMSSendCorrelationTracer(TestAgent.AGENT, new AttributeListing(), call.getProbeInformation().getProbeIdentification(),
					call.getInvocationObject()).ITracer_startTrace(0, call);
		} finally {
			// Debug mode and the real error stream are restored even when tracing throws, so later
			// tests neither log nor lose System.err.
			TestAgent.AGENT.setDebug(false);
			System.setErr(err);
		}
		return log.toString();
	}

	@Test
	public void corIdIsSetOnTheMessageBeingSentOnceTheTibcoEnvironmentIsMarked() throws Exception {
		ActiveMQTextMessage early = new ActiveMQTextMessage();
		// Before the engine start is traced, the send leaves the message without a CorID.
		trace(send("(Ljavax/jms/Message;)V", early));
		assertNull("outside TIBCO nothing is set", early.getStringProperty("CorID"));

		BootstrapTracer engine = new BootstrapTracer(TestAgent.AGENT, new AttributeListing(), null, null);
		// Tracing com.tibco.pe.core.Engine.start marks the environment; the remaining sends in
		// this test rely on that mark staying set.
		engine.ITracer_startTrace(0, TestAgent.call("com.tibco.pe.core.Engine", "start", null));

		ActiveMQTextMessage message = new ActiveMQTextMessage();
		String log = trace(send("(Ljavax/jms/Message;)V", message));
		String corId = message.getStringProperty("CorID");
		assertNotNull("send(Message): the message is parameter 0", corId);
		// Only the part before the first semicolon is compared, since the injected value carries
		// more after it.
		assertEquals(SharedCrossProcessData.current().getCorrelationID(), corId.split(";")[0]);
		assertTrue(log, log.contains("Destination orders.queue- Injected CorID " + corId));

		ActiveMQTextMessage second = new ActiveMQTextMessage();
		// With descriptor (Destination, Message) the message is parameter 1, and the logged
		// destination is the topic argument rather than the producer's queue.
		log = trace(send("(Ljavax/jms/Destination;Ljavax/jms/Message;)V", new ActiveMQTopic("prices.topic"), second));
		assertEquals("send(Destination, Message): the message is parameter 1", corId.split(";")[0],
				second.getStringProperty("CorID").split(";")[0]);
		assertTrue(log, log.contains("Destination prices.topic- Injected"));
	}
}
