/*
 * Stand-in for TIBCO's XPath runner of a call-process activity, written from what this project
 * calls. Not TIBCO's code.
 */
package com.tibco.pe.activity;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

/** Evaluates a simple path such as "$target" or "$vars/target" against a job's variables. */
public class ExpressionRunner {

	private final String expression;

	public ExpressionRunner(String expression) {
		this.expression = expression;
	}

	/** Each step names a child of the node before it; the result is the last node's string value, or null. */
	public String runString(XiNode attributes) {
		String path = expression.trim();
		if (path.startsWith("$")) {
			path = path.substring(1);
		}
		XiNode node = attributes;
		for (String step : path.split("/")) {
			if (step.isEmpty()) {
				continue;
			}
			node = node.getChild(ExpandedName.makeName(step));
			if (node == null) {
				return null;
			}
		}
		return node.getStringValue();
	}
}
