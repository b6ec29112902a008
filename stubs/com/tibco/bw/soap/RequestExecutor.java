/*
 * Stand-in for TIBCO's SOAP request executor, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

import com.tibco.xml.soap.api.TransportContext;

public class RequestExecutor {

	private final TransportContext transportContext;

	public RequestExecutor(TransportContext transportContext) {
		this.transportContext = transportContext;
	}
}
