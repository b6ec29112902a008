/*
 * Stand-in for TIBCO's SOAP service configuration adapter, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

import com.tibco.xml.data.primitive.ExpandedName;

public class SoapServiceConfigAdapter {

	/** The endpoint's name; its namespace URI is the service namespace. */
	public final ExpandedName endpointName;

	public SoapServiceConfigAdapter(ExpandedName endpointName) {
		this.endpointName = endpointName;
	}
}
