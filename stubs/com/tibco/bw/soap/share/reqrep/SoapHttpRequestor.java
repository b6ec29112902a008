/*
 * Stand-in for TIBCO's SOAP over HTTP requestor, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap.share.reqrep;

import com.tibco.bw.soap.SoapCommonConfig;
import com.tibco.bw.soap.SoapEndpointConfiguration;

public class SoapHttpRequestor extends SoapRequestor {

	private final SoapEndpointConfiguration endpointConfig;

	public SoapHttpRequestor(SoapCommonConfig serviceConfig, String operationName, SoapEndpointConfiguration endpointConfig) {
		super(serviceConfig, operationName, null);
		this.endpointConfig = endpointConfig;
	}
}
