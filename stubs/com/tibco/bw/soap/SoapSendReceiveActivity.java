/*
 * Stand-in for TIBCO's SOAP send/receive activity, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

import com.tibco.bw.soap.share.reqrep.SoapRequestor;

public class SoapSendReceiveActivity {

	private final SoapRequestor requestor;

	public SoapSendReceiveActivity(SoapRequestor requestor) {
		this.requestor = requestor;
	}
}
