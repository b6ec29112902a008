/*
 * Stand-in for TIBCO's loop group, written from what this project calls. Not TIBCO's code.
 */
package com.tibco.pe.activity;

import com.tibco.xml.datamodel.XiNode;

/** Its configuration's ProcessModelSchema.GROUP_TYPE child holds the loop type (while, repeat, ...). */
public class LoopGroup extends ActivityGroup {

	public LoopGroup(XiNode configParms) {
		super(configParms);
	}
}
