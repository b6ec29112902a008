/*
 * Stand-in for TIBCO's SOAP service application, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

public class DefaultSoapApplication {

	private final XDataAdapterSoaplet headerSoaplet;
	private final XDataAdapterSoaplet bodySoaplet;

	public DefaultSoapApplication(XDataAdapterSoaplet headerSoaplet, XDataAdapterSoaplet bodySoaplet) {
		this.headerSoaplet = headerSoaplet;
		this.bodySoaplet = bodySoaplet;
	}
}
