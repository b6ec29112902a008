/*
 * Stand-in for TIBCO's SOAP requestor base class, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap.share.reqrep;

import com.tibco.bw.soap.SoapCommonConfig;
import com.tibco.bw.soap.SoapEngineConfig;

public abstract class SoapRequestor {

	private final SoapCommonConfig serviceConfig;
	private final String operationName;
	private final SoapEngineConfig engineConfig;

	protected SoapRequestor(SoapCommonConfig serviceConfig, String operationName, SoapEngineConfig engineConfig) {
		this.serviceConfig = serviceConfig;
		this.operationName = operationName;
		this.engineConfig = engineConfig;
	}
}
