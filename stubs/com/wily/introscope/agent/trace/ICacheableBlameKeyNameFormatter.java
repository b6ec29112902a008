/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.trace.cas.IBlameComponent;
import com.wily.util.feedback.IModuleFeedbackChannel;

public interface ICacheableBlameKeyNameFormatter extends INameFormatter {

	Object getObjectKey(IModuleFeedbackChannel feedback, int index, InvocationData data);

	IBlameComponent getKey(IModuleFeedbackChannel feedback, String fullName, InvocationData data);
}
