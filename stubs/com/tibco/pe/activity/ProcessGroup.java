/*
 * Stand-in for TIBCO's process group, written from what this project calls. Not TIBCO's code.
 */
package com.tibco.pe.activity;

import com.tibco.xml.datamodel.XiNode;

public class ProcessGroup extends ActivityGroup {

	public ProcessGroup(XiNode configParms) {
		super(configParms);
	}
}
