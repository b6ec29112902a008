/*
 * Stand-in for TIBCO's com.tibco.spin.utils.ContextUtils, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.spin.utils;

import com.tibco.xml.soap.api.SoapMessage;

public final class ContextUtils {

	private ContextUtils() {
	}

	/** The message as text, with each header block rendered inside Header. */
	public static String getSoapMessageAsString(SoapMessage message) {
		StringBuilder text = new StringBuilder("<Envelope><Header>");
		for (Object headerBlock : message.getSoapHeaderBlocks()) {
			text.append(headerBlock);
		}
		return text.append("</Header></Envelope>").toString();
	}
}
