/*
 * Tests SOAP correlation. The client tracer's start on the requestor's invoke adds a header block
 * whose element carries a CorID attribute. The server tracer's start on service adopts that id and
 * removes the block, while leaving header blocks of other names alone. Client and server each run
 * on their own thread. The insertion and read properties turn each side off. With mbbs on, a front
 * end registered on the server thread before the tracer runs is found under the adopted id.
 */
package com.ca.apm.agent.extension.tibcobw.correlation.tracer;

import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.currentId;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.id;
import static com.ca.apm.agent.extension.tibcobw.correlation.tracer.HttpCorrelationTracerTest.onNewThread;
import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.ca.apm.agent.extension.tibcobw.util.TibcoMBBSUtil;
import com.tibco.pe.core.Workflow;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XinXmlElement;
import com.tibco.xml.soap.api.MessageContext;
import com.tibco.xml.soap.api.SoapMessage;
import com.tibco.xml.soap.helpers.XmlElementHelper;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import org.junit.After;
import org.junit.Test;

public class SOAPCorrelationTracerTest {

	private static final String SOAP = "com.ca.apm.agent.extension.tibcobw.correlation.soap.";
	private static final String MBBS = "com.ca.apm.agent.extension.tibcobw.mbbs.enabled";
	/**
	 * A header element is recognized as a CorID header only with this namespace and local name;
	 * the tests compare header names against it.
	 */
	private static final ExpandedName HEADER = ExpandedName.makeName("http://www.apm-vendor.example/", "WSCorIDSOAPHeader");

	/** Sends the message on a new thread; returns the sender's id. */
	private static String send(SoapMessage message) throws Exception {
		return onNewThread(() -> {
			new SOAPClientCorrrelationTracer(TestAgent.AGENT, new AttributeListing(), null, null)
					.ITracer_startTrace(0, TestAgent.call("SoapHttpRequestor", "invoke", new Workflow("client"), new MessageContext(message)));
			return currentId();
		});
	}

	/** Receives the message on a new thread (with a registered front end when given); returns the receiver's id. */
	private static String receive(SoapMessage message, String frontEnd) throws Exception {
		return onNewThread(() -> {
			if (frontEnd != null) {
				TibcoMBBSUtil.addFrontendEntry(new CorrelationId().toString(), TestAgent.call(frontEnd, "run", null));
			}
			new SOAPServerCorrelationTracer(TestAgent.AGENT, new AttributeListing(), null, null)
					.ITracer_startTrace(0, TestAgent.call("DefaultSoapApplication", "service", new Workflow("server"), null, message));
			return currentId();
		});
	}

	/**
	 * With a corId, the single header block is an element of the HEADER name holding that CorID
	 * attribute. With null, it is an unrelated "Security" element, so the server finds no id in
	 * it.
	 */
	private static SoapMessage message(String corId) {
		SoapMessage message = new SoapMessage(null);
		XinXmlElement header = XmlElementHelper.createXmlElement();
		header.getXmlCursor().createElement(corId == null ? ExpandedName.makeName("Security") : HEADER, "h", null);
		if (corId != null) {
			header.getXmlCursor().setAttributeStringValue(ExpandedName.makeName("CorID"), corId);
		}
		message.getSoapHeaderBlocks().add(header);
		return message;
	}

	@After
	public void resetProperties() {
		TestAgent.setProperty(SOAP + "insertion", null);
		TestAgent.setProperty(SOAP + "read", null);
		TestAgent.setProperty(MBBS, null);
	}

	@Test
	public void serverAdoptsTheCorIdHeaderTheClientAddsAndRemovesIt() throws Exception {
		SoapMessage message = new SoapMessage(null);
		String client = send(message);
		// The client adds exactly one block, named HEADER.
		assertEquals(1, message.getSoapHeaderBlocks().size());
		XiNode header = ((XinXmlElement) message.getSoapHeaderBlocks().get(0)).getElement();
		assertEquals(HEADER, header.getName());
		String corId = header.getAttribute(ExpandedName.makeName("CorID")).getStringValue();
		assertEquals(client, id(corId));
		assertTrue(corId, corId.contains("NBThreadTxn=true"));
		assertEquals(client, receive(message, null));
		// Once the id is adopted, the server takes the block out of the message.
		assertTrue(message.getSoapHeaderBlocks().isEmpty());
	}

	@Test
	public void serverStartsItsOwnCorrelationWhenNoHeaderCarriesACorId() throws Exception {
		SoapMessage message = message(null);
		assertNotNull(receive(message, null));
		// The only header here has another name, so it stays, and the server starts its own
		// correlation.
		assertEquals("other headers stay", 1, message.getSoapHeaderBlocks().size());
	}

	@Test
	public void insertionAndReadSwitchesTurnEachSideOff() throws Exception {
		TestAgent.setProperty(SOAP + "insertion", "false");
		SoapMessage message = new SoapMessage(null);
		send(message);
		// With insertion off, no header block is added.
		assertTrue(message.getSoapHeaderBlocks().isEmpty());
		TestAgent.setProperty(SOAP + "read", "false");
		message = message("incoming-id");
		assertNull(receive(message, null));
		// With read off, the incoming header is neither adopted nor removed.
		assertEquals(1, message.getSoapHeaderBlocks().size());
	}

	@Test
	public void withMbbsTheReceiversFrontEndMovesToTheAdoptedId() throws Exception {
		receive(message("soap-mbbs-off"), "SoapFrontEndOff");
		assertNull(TibcoMBBSUtil.getFrontend("soap-mbbs-off"));
		TestAgent.setProperty(MBBS, "true");
		// The adopted id drops the ";" extras, and the front end "SoapFrontEndOn.run" is found
		// under it.
		assertEquals("soap-mbbs-on", receive(message("soap-mbbs-on;NBThreadTxn=true"), "SoapFrontEndOn"));
		assertEquals("SoapFrontEndOn.run", TibcoMBBSUtil.getFrontend("soap-mbbs-on"));
	}
}
