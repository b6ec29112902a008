/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.util.feedback;

public class Module {

	private final String fName;

	public Module(String name) {
		fName = name;
	}

	public String toString() {
		return fName;
	}
}
