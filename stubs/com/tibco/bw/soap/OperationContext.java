/*
 * Stand-in for TIBCO's SOAP operation context, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.bw.soap;

public class OperationContext {

	private final String operationName;

	public OperationContext(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationName() {
		return operationName;
	}
}
