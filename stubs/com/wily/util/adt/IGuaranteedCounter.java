/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.util.adt;

public interface IGuaranteedCounter {

	/** Counts one more and returns the new count. */
	int next();

	/** Takes one back and returns the new count. */
	int prev();
}
