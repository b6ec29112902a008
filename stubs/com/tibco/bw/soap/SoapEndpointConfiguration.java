/*
 * Stand-in for TIBCO's SOAP endpoint configuration of an HTTP requestor, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

public class SoapEndpointConfiguration {

	private final String url;

	public SoapEndpointConfiguration(String url) {
		this.url = url;
	}
}
