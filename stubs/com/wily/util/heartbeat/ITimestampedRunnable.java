/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.util.heartbeat;

public interface ITimestampedRunnable {

	void ITimestampedRunnable_execute(long timestamp);
}
