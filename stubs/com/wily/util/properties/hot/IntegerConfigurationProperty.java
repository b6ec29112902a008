/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/** An integer property: the configured value when it parses, else the default, handed to set. */
public class IntegerConfigurationProperty {

	private final String fName;
	private final int fDefault;
	private final IModuleFeedbackChannel fFeedback;
	private final Module fModule;

	public IntegerConfigurationProperty(String name, int defaultValue, String description, String group,
			boolean hot, boolean visible, IModuleFeedbackChannel feedback, Module module, Object localizer) {
		fName = name;
		fDefault = defaultValue;
		fFeedback = feedback;
		fModule = module;
	}

	public String getName() {
		return fName;
	}

	public void set(Object value) {
	}

	void apply(String configured) {
		Integer value = Integer.valueOf(fDefault);
		if (configured != null) {
			try {
				value = Integer.valueOf(configured.trim());
			} catch (NumberFormatException e) {
				fFeedback.warn(fModule, fName + " is not a number: " + configured + ", using " + fDefault);
			}
		}
		set(value);
	}
}
