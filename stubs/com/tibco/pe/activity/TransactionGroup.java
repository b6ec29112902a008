/*
 * Stand-in for TIBCO's transaction group, written from what this project calls. Not TIBCO's code.
 */
package com.tibco.pe.activity;

import com.tibco.xml.datamodel.XiNode;

/** Its configuration's ProcessModelSchema.TRANSACTION_TYPE child holds the transaction type (JMSTransaction, ...). */
public class TransactionGroup extends ActivityGroup {

	public TransactionGroup(XiNode configParms) {
		super(configParms);
	}
}
