/*
 * Stand-in for the properties object held by TIBCO's Engine.props, written from what this
 * project calls. Not TIBCO's code.
 */
package com.tibco.pe.core;

import java.util.HashMap;
import java.util.Map;

public class EngineProperties {

	private final Map<String, String> values = new HashMap<String, String>();

	public void setString(String key, String value) {
		values.put(key, value);
	}

	/** The value set for the key, or null. */
	public String getString(String key) {
		return values.get(key);
	}
}
