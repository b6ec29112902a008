/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.environment;

public class CallbackFailedTemporarilyException extends Exception {
}
