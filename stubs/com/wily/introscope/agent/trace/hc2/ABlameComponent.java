/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.trace.cas.IBlameComponent;

import java.util.Arrays;

/** A blame component identified by its key; equal keys give equal components. */
public class ABlameComponent implements IBlameComponent {

	private final Object fKey;

	private ABlameComponent(Object key) {
		fKey = key;
	}

	public static ABlameComponent getInstance(Object key) {
		return new ABlameComponent(key);
	}

	public static ABlameComponent getArrayInstance(Object[] keys) {
		return new ABlameComponent(Arrays.asList(keys.clone()));
	}

	public boolean equals(Object other) {
		return other instanceof ABlameComponent && String.valueOf(fKey).equals(String.valueOf(((ABlameComponent) other).fKey));
	}

	public int hashCode() {
		return String.valueOf(fKey).hashCode();
	}

	public String toString() {
		return String.valueOf(fKey);
	}
}
