/*
 * Stand-in for TIBCO's com.tibco.pe.PEVersion, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe;

public class PEVersion {

	/** The running BusinessWorks version; the mapping's TBW element with this version applies. */
	public static String version = "5.14.0";
}
