/*
 * Stand-in for TIBCO's activity group base class, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.activity;

import com.tibco.xml.datamodel.XiNode;

public abstract class ActivityGroup {

	/** true when the group is being entered, false when it is being left. */
	public boolean startOfGroup;

	private final XiNode configParms;

	protected ActivityGroup(XiNode configParms) {
		this.configParms = configParms;
	}

	/** The group's configuration node. */
	public XiNode getConfigParms() {
		return configParms;
	}
}
