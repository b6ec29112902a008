/*
 * Stand-in for TIBCO's com.tibco.xml.soap.helpers.XmlElementHelper, written from what this
 * project calls. Not TIBCO's code.
 */
package com.tibco.xml.soap.helpers;

import com.tibco.xml.datamodel.XinXmlElement;

public final class XmlElementHelper {

	private XmlElementHelper() {
	}

	/** A new, empty element; build it through its getXmlCursor(). */
	public static XinXmlElement createXmlElement() {
		return new XinXmlElement();
	}
}
