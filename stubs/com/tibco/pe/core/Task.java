/*
 * Stand-in for TIBCO's task (an activity of a workflow), written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.core;

public class Task {

	private final String name;
	private final Workflow workflow;

	public Task(String name, Workflow workflow) {
		this.name = name;
		this.workflow = workflow;
	}

	public String getName() {
		return name;
	}

	public Workflow getWorkflow() {
		return workflow;
	}
}
