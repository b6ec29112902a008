/*
 * Stand-in for TIBCO's SOAP transport context, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.xml.soap.api;

import java.util.HashMap;
import java.util.Map;

public class TransportContext {

	private final String url;
	private final String transportUri;
	private final Map<String, String> fieldMap = new HashMap<String, String>();

	public TransportContext(String url, String transportUri) {
		this.url = url;
		this.transportUri = transportUri;
	}

	public String getUrl() {
		return url;
	}

	public String getTransportUri() {
		return transportUri;
	}

	/** The transport's header fields; mutable. */
	public Map<String, String> getFieldMap() {
		return fieldMap;
	}
}
