/*
 * Stand-in for TIBCO's soaplet finisher of a SOAP call, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

import com.tibco.xml.soap.api.SoapMessage;

public class DefaultXDataSoapletFinisher {

	/** A SoapServiceConfig or a SoapServiceConfigAdapter. */
	private final Object serviceConfig;
	private final OperationContext operationContext;
	private final SoapMessage soapMessage;

	public DefaultXDataSoapletFinisher(Object serviceConfig, OperationContext operationContext, SoapMessage soapMessage) {
		this.serviceConfig = serviceConfig;
		this.operationContext = operationContext;
		this.soapMessage = soapMessage;
	}
}
