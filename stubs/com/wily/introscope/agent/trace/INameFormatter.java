/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace;

public interface INameFormatter {

	String INameFormatter_format(String name, InvocationData data);
}
