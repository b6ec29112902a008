/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.util.properties.hot;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** The agent's properties; a property added with apply set gets its value now and on every change. */
public class ConfigurationManager {

	private final Properties fProperties = new Properties();
	private final List<IntegerConfigurationProperty> fRegistered = new CopyOnWriteArrayList<IntegerConfigurationProperty>();

	public void add(IntegerConfigurationProperty property, boolean apply) {
		if (apply) {
			fRegistered.add(property);
			property.apply(getProperty(property.getName()));
		}
	}

	public String getProperty(String name) {
		return fProperties.getProperty(name);
	}

	public void setProperty(String name, String value) {
		if (value == null) {
			fProperties.remove(name);
		} else {
			fProperties.setProperty(name, value);
		}
		for (IntegerConfigurationProperty property : fRegistered) {
			if (property.getName().equals(name)) {
				property.apply(value);
			}
		}
	}
}
