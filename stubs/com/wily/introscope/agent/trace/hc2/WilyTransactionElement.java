/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;

public class WilyTransactionElement implements ITransactionElement, IBlameTransactionElement {

	private final String fComponentName;

	public WilyTransactionElement(Object key, String componentName) {
		fComponentName = componentName;
	}

	public String getComponentName() {
		return fComponentName;
	}
}
