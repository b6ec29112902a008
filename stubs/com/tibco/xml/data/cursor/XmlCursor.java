/*
 * Stand-in for TIBCO's com.tibco.xml.data.cursor.XmlCursor, written from what this project
 * calls. Not TIBCO's code.
 */
package com.tibco.xml.data.cursor;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

/** Writes elements and attributes: the first element made is the root, later ones nest in the current one. */
public class XmlCursor {

	private XiNode root;
	private XiNode current;

	/**
	 * Creates an element and moves the cursor onto it. The prefixed name and the context cursor
	 * are accepted for the call's shape; the element is named by the expanded name.
	 */
	public void createElement(ExpandedName name, String prefixedName, XmlCursor context) {
		XiNode element = new XiNode(name);
		if (current == null) {
			root = element;
		} else {
			current.appendChild(element);
		}
		current = element;
	}

	/** Sets an attribute on the element at the cursor. */
	public void setAttributeStringValue(ExpandedName name, String value) {
		if (current == null) {
			throw new IllegalStateException("no element at the cursor");
		}
		current.setAttribute(name, value);
	}

	/** The first element this cursor created, or null. */
	public XiNode getRoot() {
		return root;
	}
}
