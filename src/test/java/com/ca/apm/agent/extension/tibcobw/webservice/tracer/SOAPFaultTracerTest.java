/*
 * Checks that the SOAP fault tracer turns the text of a fault node into a sent snapshot, a FAULT
 * entry on the invocation data and a per-interval count under its configured component. It also
 * checks that an argument that is not a node is logged rather than thrown. Every test builds a
 * tracer with tracer(), runs one call through fault(), and then reads FaultFeature's sent
 * snapshots and TestAgent's metrics. Those snapshots and metrics carry over between calls and
 * tests, so counts are compared before and after a call.
 */
package com.ca.apm.agent.extension.tibcobw.webservice.tracer;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.wily.introscope.agent.feature.FaultFeature;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.List;

import org.junit.Test;

public class SOAPFaultTracerTest {

	/**
	 * TestAgent.call gets the same class name as the probe identification, so the call data
	 * matches the traced method.
	 */
	private static final String CLASS = "com.tibco.bw.soap.SoapFaultHandler";

	private static SOAPFaultTracer tracer(String component) {
		// The METRIC_NAME attribute is the component: it prefixes the fault text and names the
		// counter and the blame key.
		return new SOAPFaultTracer(TestAgent.AGENT, new AttributeListing().put(BlamePointTracer.METRIC_NAME, component),
				new ProbeIdentification(CLASS, "handleFault", "()V"), null);
	}

	private static InvocationData fault(SOAPFaultTracer tracer, Object parameter) {
		InvocationData data = TestAgent.call(CLASS, "handleFault", new Object(), parameter);
		// Start and finish run in that order on the same data, so the tracer sees one complete
		// call.
		tracer.ITracer_startTrace(0, data);
		tracer.ITracer_finishTrace(0, data);
		return data;
	}

	private static XiNode node(String text) {
		return new XiNode(ExpandedName.makeName("faultstring"), text);
	}

	@Test
	public void soapFaultIsSnapshotDecoratedAndCounted() {
		SOAPFaultTracer tracer = tracer("SOAP|Orders");
		XiNode fault = node("Server ");
		// The fault text joins the node's text with its child's: "Server " + "busy" gives "Server
		// busy".
		fault.appendChild(node("busy"));
		InvocationData data = fault(tracer, fault);
		String text = "SOAP Fault: SOAP|Orders: Server busy";
		List<String> sent = FaultFeature.getSentSnapshots();
		// Snapshots pile up over the run, so only the newest one belongs to this call.
		assertEquals(text, sent.get(sent.size() - 1));
		assertEquals(text, data.get(FaultFeature.FAULT));
		// The metric key joins component and metric with ':', while the blame key on the next line
		// joins them with '|'.
		assertEquals(1L, TestAgent.metric("SOAP|Orders:SOAP Faults Per Interval"));
		assertEquals("SOAP|Orders|SOAP Faults Per Interval", tracer.getBlameKey(data));
	}

	@Test
	public void callWithoutFaultTextIsCountedButReportsNoEarlierFault() {
		SOAPFaultTracer tracer = tracer("SOAP|Billing");
		fault(tracer, node("Timeout"));
		// The count is taken after the first fault, so the check at the end covers only the call
		// that has no text.
		int sent = FaultFeature.getSentSnapshots().size();
		// A node with null text still raises the counter to 2, but it sets no FAULT and sends no
		// snapshot, and "Timeout" is not carried over.
		InvocationData data = fault(tracer, node(null));
		assertEquals(2L, TestAgent.metric("SOAP|Billing:SOAP Faults Per Interval"));
		assertNull(data.get(FaultFeature.FAULT));
		assertEquals(sent, FaultFeature.getSentSnapshots().size());
	}

	@Test
	public void unreadableFaultIsLoggedNotThrown() {
		int sent = FaultFeature.getSentSnapshots().size();
		// The parameter is a String, so reading it as a node fails inside the tracer.
		InvocationData data = fault(tracer("SOAP|Shipping"), "no XiNode");
		assertNull(data.get(FaultFeature.FAULT));
		assertEquals(sent, FaultFeature.getSentSnapshots().size());
	}
}
