/*
 * Stand-in for TIBCO's XData adapter soaplet of a SOAP service, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

public class XDataAdapterSoaplet {

	/** A SoapServiceConfig or a SoapServiceConfigAdapter. */
	private final Object serviceConfig;
	private final String operationName;

	public XDataAdapterSoaplet(Object serviceConfig, String operationName) {
		this.serviceConfig = serviceConfig;
		this.operationName = operationName;
	}
}
