/*
 * Stand-in for TIBCO's SOAP service configuration, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

public class SoapServiceConfig extends SoapCommonConfig {

	private final String concreteWsdlNamespace;

	public SoapServiceConfig(String wsdlNamespace, String concreteWsdlNamespace) {
		super(wsdlNamespace);
		this.concreteWsdlNamespace = concreteWsdlNamespace;
	}

	public String getConcreteWsdlNamespace() {
		return concreteWsdlNamespace;
	}
}
