/*
 * Stand-in for TIBCO's com.tibco.xml.soap.api.SoapMessage, written from what this project
 * calls. Not TIBCO's code.
 */
package com.tibco.xml.soap.api;

import java.util.ArrayList;
import java.util.List;

public class SoapMessage {

	private final TransportContext transportContext;
	private final List<Object> headerBlocks = new ArrayList<Object>();

	public SoapMessage(TransportContext transportContext) {
		this.transportContext = transportContext;
	}

	/** The message's own header list: adding or removing changes the message. */
	public List<Object> getSoapHeaderBlocks() {
		return headerBlocks;
	}

	public TransportContext getTransportContext() {
		return transportContext;
	}
}
