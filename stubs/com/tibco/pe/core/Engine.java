/*
 * Stand-in for TIBCO's com.tibco.pe.core.Engine, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.core;

public class Engine {

	/** The engine properties (tibco.domain, name, tibco.deployment, ...); empty until a host fills them. */
	public static EngineProperties props = new EngineProperties();
}
