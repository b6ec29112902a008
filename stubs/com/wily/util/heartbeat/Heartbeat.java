/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.util.heartbeat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs its behaviours each time the host ticks it; a behaviour may remove itself while it runs. */
public class Heartbeat {

	private final List<ITimestampedRunnable> fBehaviors = new CopyOnWriteArrayList<ITimestampedRunnable>();

	public void addBehavior(ITimestampedRunnable behavior) {
		fBehaviors.add(behavior);
	}

	public void removeBehavior(ITimestampedRunnable behavior) {
		fBehaviors.remove(behavior);
	}

	public List<ITimestampedRunnable> getBehaviors() {
		return fBehaviors;
	}

	public void tick(long timestamp) {
		for (ITimestampedRunnable behavior : fBehaviors) {
			behavior.ITimestampedRunnable_execute(timestamp);
		}
	}
}
