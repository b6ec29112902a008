/*
 * Stand-in for TIBCO's critical section group, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.activity;

import com.tibco.xml.datamodel.XiNode;

public class CriticalSectionGroup extends ActivityGroup {

	/** The lock; one whose text contains "sharedLock" is shared by several groups. */
	private final Object criticalSectionLock;

	public CriticalSectionGroup(XiNode configParms, Object criticalSectionLock) {
		super(configParms);
		this.criticalSectionLock = criticalSectionLock;
	}
}
