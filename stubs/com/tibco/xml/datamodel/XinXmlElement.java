/*
 * Stand-in for TIBCO's XML element object made by XmlElementHelper, written from what this
 * project calls. Not TIBCO's code.
 */
package com.tibco.xml.datamodel;

import com.tibco.xml.data.cursor.XmlCursor;

/** An element built through its cursor. */
public class XinXmlElement {

	private final XmlCursor cursor = new XmlCursor();

	public XmlCursor getXmlCursor() {
		return cursor;
	}

	/** The element the cursor built, or null before the cursor created one. */
	public XiNode getElement() {
		return cursor.getRoot();
	}

	@Override
	public String toString() {
		XiNode element = getElement();
		return element == null ? "" : element.toString();
	}
}
