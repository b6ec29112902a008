/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.util.properties;

import java.util.HashMap;
import java.util.Map;

/** The attributes of a tracer's definition, such as its metric name and name formatter. */
public class AttributeListing {

	private final Map<String, String> fAttributes = new HashMap<String, String>();

	public AttributeListing put(String name, String value) {
		fAttributes.put(name, value);
		return this;
	}

	public String get(String name) {
		return fAttributes.get(name);
	}
}
