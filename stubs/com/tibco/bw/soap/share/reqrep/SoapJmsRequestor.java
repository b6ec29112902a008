/*
 * Stand-in for TIBCO's SOAP over JMS requestor, written from what this project
 * calls. Not TIBCO's code.
 */
package com.tibco.bw.soap.share.reqrep;

import com.tibco.bw.soap.SoapCommonConfig;
import com.tibco.bw.soap.SoapEngineConfig;

public class SoapJmsRequestor extends SoapRequestor {

	public SoapJmsRequestor(SoapCommonConfig serviceConfig, String operationName, SoapEngineConfig engineConfig) {
		super(serviceConfig, operationName, engineConfig);
	}
}
