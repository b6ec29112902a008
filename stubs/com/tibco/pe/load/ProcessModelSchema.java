/*
 * Stand-in for TIBCO's com.tibco.pe.load.ProcessModelSchema, written from what this project
 * calls. Not TIBCO's code.
 */
package com.tibco.pe.load;

import com.tibco.xml.data.primitive.ExpandedName;

public class ProcessModelSchema {

	/** Name of the group configuration child holding the loop type (while, repeat, ...). */
	public static final ExpandedName GROUP_TYPE = ExpandedName.makeName("groupType");

	/** Name of the group configuration child holding the transaction type (JTATransaction, ...). */
	public static final ExpandedName TRANSACTION_TYPE = ExpandedName.makeName("transactionType");
}
