/*
 * Stand-in for TIBCO's SOAP configuration common to services and requestors, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

public class SoapCommonConfig {

	private final String wsdlNamespace;

	public SoapCommonConfig(String wsdlNamespace) {
		this.wsdlNamespace = wsdlNamespace;
	}
}
