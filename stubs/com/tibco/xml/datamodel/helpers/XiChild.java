/*
 * Stand-in for TIBCO's com.tibco.xml.datamodel.helpers.XiChild, written from what this project
 * calls. Not TIBCO's code.
 */
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

public final class XiChild {

	private XiChild() {
	}

	/** The string value of the node's first child with that name, or null when there is none. */
	public static String getString(XiNode node, ExpandedName childName) {
		XiNode child = node.getChild(childName);
		return child == null ? null : child.getStringValue();
	}
}
