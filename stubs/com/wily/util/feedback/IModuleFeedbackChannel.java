/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {

	boolean isDebugEnabled();

	void debug(Object message);

	void debug(Object message, Throwable t);

	void debug(Module module, String message);

	void verbose(Module module, String message);

	void info(Object message);

	void info(Object message, Throwable t);

	void info(Module module, String message);

	void warn(Module module, String message);

	void error(Object message);

	void error(Object message, Throwable t);

	void error(Module module, String message);

	void error(Module module, String message, Throwable t);
}
