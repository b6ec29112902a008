/*
 * Stand-in for TIBCO's com.tibco.tibrv.Tibrv, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.tibrv;

public class Tibrv {

	/** The Rendezvous version, read by reflection. */
	public static String VERSION_STRING = "8.4.5";
}
