/*
 * Tests JMS correlation on ActiveMQ text messages. The client tracer's start on send sets a CorID
 * string property on the message. The server tracer's start on onMessage adopts the id from CorID,
 * or from CorIDForSOAPInvocation when CorID is missing or empty. Sender and receiver each run on
 * their own thread through the shared onNewThread helper. With the mbbs switch on, a front end
 * registered on the receiving thread before the tracer runs ends up under the adopted id. The
 * insertion, read and mbbs properties are cleared after every test.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.currentId;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.id;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.onNewThread;
import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.After;
import org.junit.Test;

public class JMSCorrelationTracerTest {

	private static final String JMS = "com.ca.apm.agent.extension.tibcobw.correlation.jms.";
	private static final String MBBS = "com.ca.apm.agent.extension.tibcobw.mbbs.enabled";

	private static InvocationData call(String method, ActiveMQTextMessage message) {
		// Both probed methods take the destination as first argument and the message as second.
		return TestAgent.call("JMSSession", method, null, "destination", message);
	}

	/** Sends the message on a new thread; returns the sender's id. */
	private static String send(ActiveMQTextMessage message) throws Exception {
		return onNewThread(() -> {
			InvocationData call = call("send", message);
			new JMSClientCorrelationTracer(TestAgent.AGENT, new AttributeListing(), null, null).ITracer_startTrace(0, call);
			return currentId();
		});
	}

	/** Receives the message on a new thread (with its own correlation when frontEnd is given); returns the receiver's id. */
	private static String receive(ActiveMQTextMessage message, String frontEnd) throws Exception {
		return onNewThread(() -> {
			InvocationData call = call("onMessage", message);
			if (frontEnd != null) {
				// Registers a front end, named from the call's class and method, under the string
				// of a new CorrelationId built on this thread. The mbbs test looks for that front
				// end under the adopted id.
				TibcoMBBSUtil.addFrontendEntry(new CorrelationId().toString(), TestAgent.call(frontEnd, "run", null));
			}
			new JMSServerCorrelationTracer(TestAgent.AGENT, new AttributeListing(), null, null).ITracer_startTrace(0, call);
			return currentId();
		});
	}

	private static ActiveMQTextMessage message(String property, String value) throws Exception {
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		if (property != null) {
			message.setStringProperty(property, value);
		}
		return message;
	}

	@After
	public void resetProperties() {
		TestAgent.setProperty(JMS + "insertion", null);
		TestAgent.setProperty(JMS + "read", null);
		TestAgent.setProperty(MBBS, null);
	}

	@Test
	public void receiverAdoptsTheCorIdPropertyTheSenderSets() throws Exception {
		ActiveMQTextMessage message = message(null, null);
		String sender = send(message);
		assertNotNull(sender);
		// The property's first field is the sender's own id.
		assertEquals(sender, id(message.getStringProperty("CorID")));
		assertEquals(sender, receive(message, null));
	}

	@Test
	public void receiverFallsBackToTheSoapInvocationPropertyAndLeavesMessagesWithoutIdAlone() throws Exception {
		// The SOAP property is used when it is the only one, with its ";" extras dropped. CorID
		// wins when both are present, and an empty CorID falls back to the SOAP property. With
		// neither, the receiver has no id.
		assertEquals("soap-id", receive(message("CorIDForSOAPInvocation", "soap-id;NBThreadTxn=true"), null));
		ActiveMQTextMessage both = message("CorIDForSOAPInvocation", "soap-id");
		both.setStringProperty("CorID", "jms-id");
		assertEquals("jms-id", receive(both, null));
		ActiveMQTextMessage empty = message("CorIDForSOAPInvocation", "soap-id-2");
		empty.setStringProperty("CorID", "");
		assertEquals("soap-id-2", receive(empty, null));
		assertNull(receive(message(null, null), null));
	}

	@Test
	public void insertionAndReadSwitchesTurnEachSideOff() throws Exception {
		TestAgent.setProperty(JMS + "insertion", "false");
		ActiveMQTextMessage message = message(null, null);
		send(message);
		// With insertion off, the sender writes no property at all.
		assertNull(message.getStringProperty("CorID"));
		TestAgent.setProperty(JMS + "read", "false");
		// With read off, even a CorID property is not adopted.
		assertNull(receive(message("CorID", "incoming-id"), null));
	}

	@Test
	public void withMbbsTheReceiversFrontEndMovesToTheAdoptedId() throws Exception {
		// With mbbs off, the front end stays where it was registered, so the adopted id has none.
		receive(message("CorID", "mbbs-off-id"), "FrontEndOff");
		assertNull(TibcoMBBSUtil.getFrontend("mbbs-off-id"));
		TestAgent.setProperty(MBBS, "true");
		receive(message("CorID", "mbbs-on-id"), "FrontEndOn");
		// The front end name is the registered call's class and method joined by a dot.
		assertEquals("FrontEndOn.run", TibcoMBBSUtil.getFrontend("mbbs-on-id"));
	}
}
