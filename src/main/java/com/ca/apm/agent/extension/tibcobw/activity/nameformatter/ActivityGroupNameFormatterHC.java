package com.ca.apm.agent.extension.tibcobw.activity.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.IBlameComponent;
import com.wily.introscope.agent.trace.hc2.ABlameComponent;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActivityGroupNameFormatterHC implements ICacheableBlameKeyNameFormatter {

	private static final String XINODE_CLASSNAME = "com.tibco.xml.datamodel.XiNode";
	private static final String PROC_MODEL_SCHEMA_CLASSNAME = "com.tibco.pe.load.ProcessModelSchema";
	private static final String XI_CHILD_CLASSNAME = "com.tibco.xml.datamodel.helpers.XiChild";
	private static final String EXP_NAME_CLASSNAME = "com.tibco.xml.data.primitive.ExpandedName";
	private static final String ERROR_LOOP = "errorLoop";
	private static final String WHILE = "while";
	private static final String REPEAT = "repeat";
	private static final String INPUT_LOOP = "inputLoop";
	private static final String PICK_FIRST_GROUP = "pickFirstGroup";
	private static final String IF_THEN_ELSE = "ifThenElse";
	private static Class clsXiChild = null;
	private static Class clsExpName = null;
	private static Class clsProcMdlSch = null;
	private static Class clsXiNode = null;
	private static Field fFldIsStart = null;
	private static Field fFldIsMultiple = null;
	private static Field fldGrpType = null;
	private static Field fldtGrpType = null;
	private static final String JDBC_TRANSACTION = "JDBCTransaction";
	private static final String JMS_TRANSACTION = "JMSTransaction";
	private static final String XA_TRANSACTION = "XATransaction";
	private static final String JTA_TRANSACTION = "JTATransaction";
	
	private static Class getClsExpName() {
		return clsExpName;
	}
	
	private static Class getClsProcMdlSch() {
		return clsProcMdlSch;
	}
	
	private static Class getClsXiChild() {
		return clsXiChild;
	}
	
	private static Class getClsXiNode() {
		return clsXiNode;
	}
	
	private static Field getfFldIsMultiple() {
		return fFldIsMultiple;
	}
	
	private static Field getfFldIsStart() {
		return fFldIsStart;
	}
	
	private static Field getFldGrpType() {
		return fldGrpType;
	}
	
	private static Field getFldtGrpType() {
		return fldtGrpType;
	}
	
	private static void setClsExpName(Class clsExpName) {
		ActivityGroupNameFormatterHC.clsExpName = clsExpName;
	}
	
	private static void setClsProcMdlSch(Class clsProcMdlSch) {
		ActivityGroupNameFormatterHC.clsProcMdlSch = clsProcMdlSch;
	}
	
	private static void setClsXiChild(Class clsXiChild) {
		ActivityGroupNameFormatterHC.clsXiChild = clsXiChild;
	}
	
	private static void setClsXiNode(Class clsXiNode) {
		ActivityGroupNameFormatterHC.clsXiNode = clsXiNode;
	}
	
	private static void setfFldIsMultiple(Field fFldIsMultiple) {
		ActivityGroupNameFormatterHC.fFldIsMultiple = fFldIsMultiple;
	}
	
	private static void setfFldIsStart(Field fFldIsStart) {
		ActivityGroupNameFormatterHC.fFldIsStart = fFldIsStart;
	}
	
	private static void setFldGrpType(Field fldGrpType) {
		ActivityGroupNameFormatterHC.fldGrpType = fldGrpType;
	}
	
	private static void setFldtGrpType(Field fldtGrpType) {
		ActivityGroupNameFormatterHC.fldtGrpType = fldtGrpType;
	}

	/**
	 * The agent argument is not used; all state lives in static reflection caches shared by every
	 * instance.
	 */
	public ActivityGroupNameFormatterHC(IAgent agent) {
	}

	/**
	 * During the Transaction Map is processed
	 * 
	 * @param objTransacGroup
	 *            to be used to form the transaction inregard of the Mapper.
	 * @return String implication of the Transaction nomanclature
	 * @exception NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
	 */

	@SuppressWarnings("unchecked")
	private String readTransactionType(Object objTransacGroup)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, NoSuchFieldException {

		// return val
		String tranType = null;
		// invoking method
		Object objconfigPara = TibcoReflectionUtils
				.getMActivityGetConfigParms(objTransacGroup);
		// invoking field
		if (getFldtGrpType() == null) {
			Field field = clsProcMdlSch
					.getDeclaredField(BWObfuscationHelper.getInstance().getMap()
							.get("F_ProcessModelSchema_TRANSACTION_TYPE"));
			field.setAccessible(true);
			setFldtGrpType(field);
		}
		// The transaction-type key is a static field of the schema class, so it is read with a
		// null receiver.
		Object objTranTypeKey = fldtGrpType.get(null);
		Object objTranType = null;
		if (objTranTypeKey != null && objconfigPara != null) {
			// The method handle is looked up again on every call here.
			Method getString = clsXiChild.getDeclaredMethod(
					BWObfuscationHelper.getInstance().getMap()
							.get("M_XiChild_getString"), clsXiNode, clsExpName);
			getString.setAccessible(true);
			// The lookup method is static, so it is invoked with a null receiver and takes the
			// config node and the expanded-name key as arguments.
			objTranType = getString.invoke(null,
					objconfigPara, objTranTypeKey);
			if (objTranType != null) {
				tranType = (String) objTranType;
			}
		}
		return tranType;
	}

	/**
	 * During the Loop Map is processed
	 * 
	 * @param objLoopGroup
	 *            to be used to form the loop inregard of the Mapper.
	 * @return String implication of the Loop nomanclature
	 * @exception InvocationTargetException, NoSuchMethodException, NoSuchFieldException, IllegalAccessException
	 */

	@SuppressWarnings("unchecked")
	private String readLoopType(Object objLoopGroup)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, NoSuchFieldException {
		// return val
		String loopType = null;
		// invoking method
		Object objconfigPara = TibcoReflectionUtils
				.getMActivityGetConfigParms(objLoopGroup);
		// invoking field
		if (getFldGrpType() == null) {
			setFldGrpType(clsProcMdlSch.getDeclaredField(BWObfuscationHelper.getInstance().getMap()
					.get("F_ProcessModelSchema_GROUP_TYPE")));
			ActivityGroupNameFormatterHC.fldGrpType.setAccessible(true);
		}
		// The group-type key is a static field, read with a null receiver like the transaction
		// key.
		Object objGrpTypeKey = fldGrpType.get(null);
		Object objLoopType = null;
		if (objGrpTypeKey != null && objconfigPara != null) {

			Method mthdGetStr = clsXiChild.getDeclaredMethod(
					BWObfuscationHelper.getInstance().getMap()
							.get("M_XiChild_getString"), clsXiNode, clsExpName);
			mthdGetStr.setAccessible(true);
			objLoopType = mthdGetStr.invoke(null, objconfigPara,
					objGrpTypeKey);
		}
		if (objLoopType != null) {
			loopType = (String) objLoopType;
		}
		return loopType;
	}

	/**
	 * Utility method filters the Critical Section Activity Group and names
	 * it based on whether it's multiple, and on start or on end (stop)
	 * 
	 * @param objGroup
	 *            the Activigty Group object
	 * @param isStart,
	 *            states whether on start
	 * @return String
	 * @throws IllegalAccessException 
	 * @throws NoSuchFieldException 
	 */

	private String checkCriticalSection(Object objGroup, boolean isStart) throws NoSuchFieldException, IllegalAccessException {
		boolean isMultiple = isMultiple(objGroup);
		String name;
		if (isMultiple)
			name = "Critical Section|Multiple Group|";
		else
			name = "Critical Section|Single Group|";
		// For example, a shared-lock group on exit yields "Critical Section|Multiple
		// Group|unlock".
		if (isStart)
			name += "lock";
		else
			name += "unlock";
		return name;
	}

	/**
	 * Utility method filters the Loop Activity Group and names it is after its
	 * loop type
	 * 
	 * @param objGroup
	 *            the Activigty Group object
	 * @param isStart,
	 *            states whether on start
	 * @return String
	 * @throws InvocationTargetException, NoSuchMethodException, NoSuchFieldException, IllegalAccessException,ClassNotFound 
	 */

	private String checkLoopGroup(Object objGroup, boolean isStart, String name)
			throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
		// getLoopType only returns 0 or 2 to 7, so every code it can return has a case below and
		// the passed-in name is always replaced.
		int loopType = getLoopType(objGroup);
		switch (loopType) {
		case 5:
			name = "While_true|";
			break;

		case 4:
			name = "Repeat_until_True|";
			break;

		case 3:
			name = "iterate|";
			break;

		case 2:
			name = "Repeat_onError_until_True|";
			break;

		case 6:
			name = "Pick_First|";
			break;

		case 7:
			name = "IfElse|";
			break;

		case 0:
			name = "None|";
			break;
		}

		// For example, a "repeat" group on entry yields "Repeat_until_True|Start".
		if (isStart)
			name += "Start";
		else
			name += "End";
		return name;
	}

	/**
	 * Utility method filters the Transactional Activity Group and names it is
	 * after its transaction type
	 * 
	 * @param objGroup
	 *            the Activigty Group object
	 * @param isStart,
	 *            states whether on start
	 * @return String
	 * @throws InvocationTargetException,
	 *             NoSuchMethodException,IllegalAccessException,NoSuchFieldException,ClassNotFoundException
	 */

	private String checkTransGroup(Object objGroup, boolean isStart)
			throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException,
			NoSuchFieldException {
		String name = null;
		int transactionType = getTransactionType(objGroup);
		switch (transactionType) {
		case 4:
			name = "JDBC Transaction|";
			break;

		case 3:
			name = "JMS Transaction|";
			break;

		case 2:
			name = "XA Transaction|";
			break;

		case 1:
			name = "JTA User Transaction|";
			break;

		case 0:
			name = "Unknown Transaction Group|";
			break;

		// getTransactionType never returns anything outside 0 to 4, so this default is reached
		// only if new codes are added there without a matching case.
		default:
			name = "Transaction|";
			break;
		}
		if (isStart)
			name += "Start";
		else
			name += "End";
		return name;
	}

	/**
	 * This method dynamically spits out the Group action type based on the type
	 * of the group. If the group cannot be found then it returns with a String
	 * "Unknown"
	 * 
	 * @param InvocationData
	 *            ,isDebugEnabled
	 * @return String
	 */

	public String getGroupAction(InvocationData data, boolean isDebugEnabled) {
		String name = "Unknown";
		String probedClass = getProbedClass(data);
		Object objGroup = data.getInvocationObject();
		try {
			boolean isStart = isStartOfGroup(objGroup);
			// These checks are independent ifs, not else-ifs, so when a probe class name holds
			// more than one marker the last matching check wins; the order is transaction over
			// loop over critical section.
			if (probedClass.contains("CriticalSectionGroup"))
				name = checkCriticalSection(objGroup, isStart);
			if (probedClass.contains("LoopGroup"))
				name = checkLoopGroup(objGroup, isStart, name);
			if (probedClass.contains("TransactionGroup"))
				name = checkTransGroup(objGroup, isStart);
			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug("ActionGroup: " + name);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(e);
		}
		return name;
	}

	private String getGroupActionNaming(InvocationData data,
			boolean isDebugEnabled) {
		String groupActionName = null;
		groupActionName = (String) data
				.get("com.ca.apm.agent.extension.tibcobw.GroupActionNameKey");
		// A cached placeholder is not trusted, and resolution is retried. A failed resolution gives
		// "Unknown", which is cached like a resolved name.
		if (groupActionName == null
				|| groupActionName.equals("UnknownGroupAction")) {
			groupActionName = getGroupAction(data, isDebugEnabled);
			if (groupActionName == null) {
				return "UnknownGroupAction";
			}
		}
		// Only resolved names reach this point; the placeholder returned above is neither made
		// resource-safe nor stored in the data.
		groupActionName = TibcoBWUtils.formatToBeResourceSafe(groupActionName);
		if (isDebugEnabled) {
			TibcoBWUtils.getLogger().debug(
					"Found ActionGroup Name: " + groupActionName);
		}
		// Caching the name in the invocation data lets later formatting of the same invocation
		// skip the reflection.
		data.put("com.ca.apm.agent.extension.tibcobw.GroupActionNameKey",
				groupActionName);
		return groupActionName;
	}

	public IBlameComponent getKey(IModuleFeedbackChannel modulefeedbackchannel,
			String full_name, InvocationData data) {

		String probeClass = getProbedClass(data);
		Object objGroup = data.getInvocationObject();

		try {
			boolean isStart = isStartOfGroup(objGroup);

			// The key holds the full name, the probe class, and only the attributes that change
			// the metric name for that group kind, so equal keys map to equal names.
			if (probeClass.contains("ProcessGroup")) {
				return ABlameComponent.getArrayInstance(new Object[] {
						full_name, probeClass, isStart });
			} else if (probeClass.contains("CriticalSectionGroup")) {
				boolean isMulti = isMultiple(objGroup);
				return ABlameComponent.getArrayInstance(new Object[] {
						full_name, probeClass, isStart, isMulti });
			} else if (probeClass.contains("LoopGroup")) {
				int loopType = getLoopType(objGroup);
				return ABlameComponent.getArrayInstance(new Object[] {
						full_name, probeClass, isStart, loopType });
			} else if (probeClass.contains("TransactionGroup")) {
				int transactionType = getTransactionType(objGroup);
				return ABlameComponent.getArrayInstance(new Object[] {
						full_name, probeClass, isStart, transactionType });
			} else {
				// Probe classes of any other group kind get no blame key.
				return null;
			}
		} catch (IllegalArgumentException e1) {
			TibcoBWUtils.getLogger().debug(
					"IllegalArgumentException  " + e1.getMessage(), e1);
		} catch (SecurityException e1) {
			TibcoBWUtils.getLogger().debug(
					"SecurityException " + e1.getMessage(), e1);
		} catch (IllegalAccessException e1) {
			TibcoBWUtils.getLogger().debug(
					"IllegalAccessException " + e1.getMessage(), e1);
		} catch (NoSuchFieldException e1) {
			TibcoBWUtils.getLogger().debug(
					"NoSuchFieldException " + e1.getMessage(), e1);
		} catch (ClassNotFoundException e) {
			TibcoBWUtils.getLogger().debug(
					"ClassNotFoundException " + e.getMessage(), e);

		} catch (NoSuchMethodException e) {
			TibcoBWUtils.getLogger().debug(
					"NoSuchMethodException " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			TibcoBWUtils.getLogger().debug(
					"InvocationTargetException " + e.getMessage(), e);
		}
		// Every reflection failure is logged at debug level and yields no key instead of throwing
		// into the agent.
		return null;
	}

	private int getLoopType(Object objLoopGroup) throws NoSuchFieldException,
			IllegalAccessException, ClassNotFoundException,
			NoSuchMethodException, InvocationTargetException {

		ClassLoader classloader = Thread.currentThread()
				.getContextClassLoader();
		String loopType = null;

		if (clsXiChild == null) {
			setClsXiChild(classloader
					.loadClass(XI_CHILD_CLASSNAME));
		}

		if (clsExpName == null) {
			setClsExpName(classloader
					.loadClass(EXP_NAME_CLASSNAME));
		}
		if (clsProcMdlSch == null) {
			setClsProcMdlSch(classloader
					.loadClass(PROC_MODEL_SCHEMA_CLASSNAME));
		}
		if (clsXiNode == null) {
			setClsXiNode(classloader.loadClass(XINODE_CLASSNAME));
		}
		// The XiNode class is not part of this check, yet it is an argument type in the method
		// lookup inside the delegate.
		if (clsXiChild != null && clsExpName != null && clsProcMdlSch != null) {
			loopType = readLoopType(objLoopGroup);
		}
		// Codes: errorLoop 2, inputLoop 3, repeat 4, while 5, pickFirstGroup 6, ifThenElse 7; null
		// or any other text gives 0. These numbers must match the cases in checkLoopGroup and
		// also go into the blame key.
		if (loopType != null) {
			if (ERROR_LOOP.equals(loopType))
				return 2;
			if (REPEAT.equals(loopType))
				return 4;
			if (WHILE.equals(loopType))
				return 5;
			if (INPUT_LOOP.equals(loopType))
				return 3;
			if (PICK_FIRST_GROUP.equals(loopType))
				return 6;
			if (IF_THEN_ELSE.equals(loopType))
				return 7;
		}
		return 0;
	}

	public Object getObjectKey(
			IModuleFeedbackChannel modulefeedbackchannel, int index,
			InvocationData data) {

		// Always returns null, so no object key is produced by this formatter.
		return null;
	}

	private String getProbedClass(InvocationData data) {
		// Probe class
		return data.getProbeInformation()
				.getProbeIdentification().getProbeClassName();
	}

	public String getProcessGroupAction(InvocationData data) {

		String name = null;

		// Probe class
		String probedClass = data.getProbeInformation().getProbeIdentification().getProbeClassName();

		Object objGroup = data.getInvocationObject();

		try {
			boolean isStart = isStartOfGroup(objGroup);
			// Only process groups get a name; for every other probe class the result stays null,
			// and the caller turns that into "UnknownFlowAction".
			if (probedClass.contains("ProcessGroup")) {
				if (isStart) {
					name = "Start";
				} else {
					name = "End";
				}
			}
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(e.getMessage(), e);
		}
		return name;
	}

	private String getProcessGroupActionNaming(InvocationData data,
			boolean isDebugEnabled) {
		String groupProcessActionName = null;
		groupProcessActionName = (String) data.get(
				"com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey");
		// As with group actions, a cached unknown placeholder triggers another resolution attempt.
		if (groupProcessActionName == null
				|| groupProcessActionName.equals("UnknownFlowAction")) {
			groupProcessActionName = getProcessGroupAction(data);
			if (groupProcessActionName == null) {
				return "UnknownFlowAction";
			}
		}
		groupProcessActionName = TibcoBWUtils
				.formatToBeResourceSafe(groupProcessActionName);
		if (isDebugEnabled) {
			TibcoBWUtils.getLogger().debug(
					"Found ProcessActionGroup Name: " + groupProcessActionName);
		}
		data.put(
				"com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey",
				groupProcessActionName);
		return groupProcessActionName;
	}

	/**
	 * Utility method resolves the transaction type code of a Transactional
	 * Activity Group
	 * 
	 * @param objTransacGroup
	 *            the Activigty Group object
	 * @return int
	 * @throws InvocationTargetException,
	 *             NoSuchMethodException,NoSuchFieldException,ClassNotFoundException,IllegalAccessException
	 */
	 
	private int getTransactionType(Object objTransacGroup)
			throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException,
			NoSuchFieldException {

		// return val
		String tranType = null;
		ClassLoader classloader = Thread.currentThread()
				.getContextClassLoader();
		if (getClsXiChild() == null) {
			setClsXiChild(classloader
					.loadClass(XI_CHILD_CLASSNAME));
		}
		if (getClsExpName() == null) {
			setClsExpName(classloader
					.loadClass(EXP_NAME_CLASSNAME));
		}
		if (getClsProcMdlSch() == null) {
			setClsProcMdlSch(classloader
					.loadClass(PROC_MODEL_SCHEMA_CLASSNAME));
		}
		if (getClsXiNode() == null) {
			setClsXiNode(classloader.loadClass(XINODE_CLASSNAME));
		}

		if (clsXiChild != null && clsExpName != null && clsProcMdlSch != null) {
			tranType = readTransactionType(objTransacGroup);
		}
		// Codes: JTATransaction 1, XATransaction 2, JMSTransaction 3, JDBCTransaction 4; null or
		// any other text gives 0. They must match the cases in checkTransGroup.
		if (tranType != null) {
			if (JTA_TRANSACTION.equals(tranType))
				return 1;
			if (XA_TRANSACTION.equals(tranType))
				return 2;
			if (JMS_TRANSACTION.equals(tranType))
				return 3;
			if (JDBC_TRANSACTION.equals(tranType))
				return 4;
		}
		return 0;
	}

	public String INameFormatter_format(String metricname, InvocationData data) {
		String groupActionName = null;
		String groupProcessActionName = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		// Each placeholder is resolved only when the metric name contains it, so templates without
		// it never touch the reflection code.
		if (metricname.indexOf("{groupaction}", 0) >= 0) {
			groupActionName = getGroupActionNaming(data, isDebugEnabled);
			metricname = StringUtils.replace(metricname, "{groupaction}",
					groupActionName);
		}
		if (metricname.indexOf("{processgroupaction}", 0) >= 0) {
			groupProcessActionName = getProcessGroupActionNaming(data, isDebugEnabled);
			metricname = StringUtils.replace(metricname, "{processgroupaction}", groupProcessActionName);
		}
		return metricname;
	}

	/**
	 * The objCriticalSection group is used here to further filter whether it's
	 * a multiple group or a single critical group
	 * 
	 * @param objCriticalSectionGroup
	 *            the Activigty Group object
	 * @return boolean
	 * @throws IllegalAccessException,NoSuchFieldException
	 */

	private boolean isMultiple(Object objCriticalSectionGroup)
			throws NoSuchFieldException, IllegalAccessException {
		if (getfFldIsMultiple() == null) {
			// The lock field is looked up on the concrete class of the first critical-section
			// group seen and then cached for all later calls.
			setfFldIsMultiple(objCriticalSectionGroup.getClass().getDeclaredField(BWObfuscationHelper.getInstance().getMap()
					.get("F_CriticalSectionGroup_criticalSectionLock")));
			ActivityGroupNameFormatterHC.fFldIsMultiple.setAccessible(true);
		}
		Object objisMultiple = fFldIsMultiple.get(objCriticalSectionGroup);
		// A group counts as multiple only when the lock value's string form contains "sharedLock";
		// a null lock or any other text means single.
		return ((objisMultiple != null) && (objisMultiple.toString().indexOf("sharedLock") != -1));
	}

	/**
	 * Returns if the Object is on a start Process or not
	 * 
	 * @param objectGroup
	 *            the Activigty Group object
	 * @return boolean
	 * @throws IllegalAccessException,
	 *             NoSuchFieldException
	 */

	private boolean isStartOfGroup(Object objectGroup)
			throws IllegalAccessException, NoSuchFieldException {
		boolean isstart = false;
		if (getfFldIsStart() == null) {
			// The start flag is a declared field of the immediate superclass of the probed group,
			// and the Field is cached from the first group seen, so every later group must share
			// that same superclass.
			setfFldIsStart(objectGroup.getClass().getSuperclass().getDeclaredField(BWObfuscationHelper.getInstance().getMap()
					.get("F_ActivityGroup_startOfGroup")));
			ActivityGroupNameFormatterHC.fFldIsStart.setAccessible(true);
		}
		Object objisstart = fFldIsStart.get(objectGroup);
		// A null flag value is treated as not start, so such a group is reported as End.
		if (objisstart != null) {
			isstart = ((Boolean) objisstart).booleanValue();
		}
		return isstart;
	}

}
