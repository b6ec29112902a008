/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {

	void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
