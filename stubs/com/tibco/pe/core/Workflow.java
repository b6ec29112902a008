/*
 * Stand-in for TIBCO's process definition (workflow), written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.core;

public class Workflow {

	private final String name;

	public Workflow(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
