/*
 * Stand-in for TIBCO's job (a running process instance, also its process context), written
 * from what this project calls. Not TIBCO's code.
 */
package com.tibco.pe.core;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

import java.util.HashMap;

public class Job {

	private final Workflow workflow;

	/** The job's context map; correlation tracers read it and write it back. */
	public HashMap<String, Object> contextMap = new HashMap<String, Object>();

	private final XiNode currentAttributes = new XiNode(ExpandedName.makeName("processVariables"));

	public Job(Workflow workflow) {
		this.workflow = workflow;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	/** The job's current variables; a host adds children to it. */
	public XiNode getCurrentAttributes() {
		return currentAttributes;
	}
}
