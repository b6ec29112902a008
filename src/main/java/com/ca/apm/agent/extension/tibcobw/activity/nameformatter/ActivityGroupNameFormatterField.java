/*
 * Fills the "{groupaction}" and "{processgroupaction}" tokens in a probe's metric name for TIBCO
 * BW activity groups. The group kind comes from the probe class name (critical section, loop,
 * transaction or process group), and start versus end comes from a boolean field of the invoked
 * object. Loop and transaction kinds are read by reflection from the activity's configuration,
 * using TIBCO classes loaded through the thread's context class loader. Reflective handles sit in
 * static fields shared by every instance, while each computed name is cached in the InvocationData
 * so later format calls on the same data reuse it.
 */
package com.ca.apm.agent.extension.tibcobw.activity.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Tibco ActivityGroup Nameformatter.
 * Algo - Use field values to identify ActivityGroup type.
 * 
 */
public class ActivityGroupNameFormatterField implements INameFormatter {

	private IAgent agent;
	/**
	 * Class handles are filled lazily, each only while it is still null, and are then shared by
	 * all instances of this formatter.
	 */
	private static Class clsXiChild = null;
	private static Class clsExpName = null;
	private static Class clsProcMdlSch = null;
	private static Class clsXiNode = null;
	private static Field fFldIsMultiple = null;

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

	private static void setClsExpName(Class clsExpName) {
		ActivityGroupNameFormatterField.clsExpName = clsExpName;
	}

	private static void setClsProcMdlSch(Class clsProcMdlSch) {
		ActivityGroupNameFormatterField.clsProcMdlSch = clsProcMdlSch;
	}

	private static void setClsXiChild(Class clsXiChild) {
		ActivityGroupNameFormatterField.clsXiChild = clsXiChild;
	}

	private static void setClsXiNode(Class clsXiNode) {
		ActivityGroupNameFormatterField.clsXiNode = clsXiNode;
	}

	private static void setfFldIsMultiple(Field fFldIsMultiple) {
		ActivityGroupNameFormatterField.fFldIsMultiple = fFldIsMultiple;
	}

	private static void setfFldIsStart(Field fFldIsStart) {
		ActivityGroupNameFormatterField.fFldIsStart = fFldIsStart;
	}

	private static void setFldGrpType(Field fldGrpType) {
		ActivityGroupNameFormatterField.fldGrpType = fldGrpType;
	}

	private static void setFldtGrpType(Field fldtGrpType) {
		ActivityGroupNameFormatterField.fldtGrpType = fldtGrpType;
	}

	private static void setMthdGetString(Method mthdGetString) {
		ActivityGroupNameFormatterField.mthdGetString = mthdGetString;
	}

	/**
	 * Resolved once from the first invoked object's superclass and then reused for every later
	 * object.
	 */
	private static Field fFldIsStart = null;
	private static Field fldGrpType;
	private static Field fldtGrpType;
	private static Method mthdGetString;
	private static final String START = "Start";

	public ActivityGroupNameFormatterField(IAgent agent) {
		this.agent = agent;
	}

	/**
	 * Loads each of the four TIBCO classes through the given loader only while its handle is
	 * unset; a ClassNotFoundException propagates and leaves any classes loaded before it in place.
	 */
	private void assignClassVariables(ClassLoader classLoader)
			throws ClassNotFoundException {
		if (getClsXiChild() == null) {
			setClsXiChild(classLoader
					.loadClass("com.tibco.xml.datamodel.helpers.XiChild"));
		}

		if (getClsExpName() == null) {
			setClsExpName(classLoader
					.loadClass("com.tibco.xml.data.primitive.ExpandedName"));
		}

		if (getClsProcMdlSch() == null) {
			setClsProcMdlSch(classLoader
					.loadClass("com.tibco.pe.load.ProcessModelSchema"));
		}

		if (getClsXiNode() == null) {
			setClsXiNode(classLoader
					.loadClass("com.tibco.xml.datamodel.XiNode"));
		}
	}

	/**
	 * Builds "Critical Section|<Multiple|Single> Group|<lock|unlock>"; for example, a shared lock
	 * at the start of the group gives "Critical Section|Multiple Group|lock".
	 */
	private String checkCriticalSection(Object object, boolean isStartOfGroup)
			throws NoSuchFieldException, IllegalAccessException {
		String groupName = null;

		if (isMultiple(object)) {
			groupName = "Critical Section|Multiple Group|";
		}
        else {
			groupName = "Critical Section|Single Group|";
		}

		if (isStartOfGroup) {
			groupName = groupName + "lock";
		}
        else {
			groupName = groupName + "unlock";
		}

		return groupName;
	}

	/**
	 * Takes a code from getValueOnString and appends Start or End; for example "while" maps to 5,
	 * which gives "While_true|Start". Any code without a case, such as 1, gives "undefined|".
	 */
	private String checkLoopGroup(int gType, boolean isStartOfGroup)
   {
      String groupName;

		switch (gType) {
		case 0:
			groupName = "None|";
			break;

		case 2:
			groupName = "Repeat_onError_until_True|";
			break;

		case 4:
			groupName = "Repeat_until_True|";
			break;

		case 5:
			groupName = "While_true|";
			break;

		case 3:
			groupName = "iterate|";
			break;

		case 6:
			groupName = "Pick_First|";
			break;

		case 7:
			groupName = "IfElse|";
			break;

		default:
			groupName = "undefined|";
			break;
		}

		if (isStartOfGroup) {
			groupName = groupName + START;
		}
        else {
			groupName = groupName + "End";
		}

		return groupName;
	}

	/**
	 * Maps the code from getTransactionType to a label; for example the config text
	 * "XATransaction" becomes 2 and then "XA Transaction|End" at the group's end.
	 */
	private String checkTransGroup(Object object, ClassLoader cl,
			boolean isStartOfGroup) throws ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, NoSuchFieldException {
		String groupName = null;
		int transactionType = getTransactionType(object, cl);

		switch (transactionType) {
		case 0:
			groupName = "Unknown Transaction Group|";
			break;

		case 1:
			groupName = "JTA User Transaction|";
			break;

		case 2:
			groupName = "XA Transaction|";
			break;

		case 3:
			groupName = "JMS Transaction|";
			break;

		case 4:
			groupName = "JDBC Transaction|";
			break;

		default:
			groupName = "Transaction|";
			break;
		}

		if (isStartOfGroup) {
			groupName = groupName + START;
		}
        else {
			groupName = groupName + "End";
		}

		return groupName;
	}

	/**
	 * Matching is exact and case-sensitive, so null or any other text yields 0, the unknown
	 * transaction code.
	 */
	private int checkTranType(String transType) {
		if ("JTATransaction".equals(transType)) {
			return 1;
		}

		if ("XATransaction".equals(transType)) {
			return 2;
		}

		if ("JMSTransaction".equals(transType)) {
			return 3;
		}

		if ("JDBCTransaction".equals(transType)) {
			return 4;
		}

		return 0;
	}

	/**
	 * Reads start/end first, so a failure there leaves "Unknown". The three name checks are
	 * independent, so a class name matching several substrings keeps the last match. Any exception
	 * is logged at debug level, and the value assigned so far is returned.
	 */
	public String getGroupAction(InvocationData id, boolean debugEnabled) {
		String action = "Unknown";
		String fullClassName = id.getProbeInformation().getProbeIdentification()
				.getProbeClassName();
		Object object = id.getInvocationObject();
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();

      try {
			boolean isStartOfGroup = isStartOfGroup(object);

			if (fullClassName.contains("CriticalSectionGroup")) {
				action = checkCriticalSection(object, isStartOfGroup);
			}

			if (fullClassName.contains("LoopGroup")) {
				int loopType = getLoopType(object, classLoader);
				action = checkLoopGroup(loopType, isStartOfGroup);
			}

			if (fullClassName.contains("TransactionGroup")) {
				action = checkTransGroup(object, classLoader, isStartOfGroup);
			}

			if (debugEnabled) {
				TibcoBWUtils.getLogger().debug("ActionGroup: " + action);
			}
		}
      catch (Exception e) {
			TibcoBWUtils.getLogger().debug(e);
		}

		return action;
	}

	private String getGroupActionNaming(InvocationData id, boolean debugEnabled) {
		String result = null;
		result = (String) id
				.get("com.ca.apm.agent.extension.tibcobw.GroupActionNameKey");

		// A cached value is reused as it is. It is computed when nothing or only the placeholder
		// "UnknownGroupAction" is stored; a failed lookup gives "Unknown", since getGroupAction
		// never returns null.
		if (((result != null) && (!result.equals("UnknownGroupAction")))
				|| ((result = getGroupAction(id, debugEnabled)) != null)) {
			// The resource-safe form is stored back under the same key, so the next lookup on this
			// InvocationData skips the reflective work.
			result = TibcoBWUtils.formatToBeResourceSafe(result);
			if (debugEnabled) {
				TibcoBWUtils.getLogger().debug("Found ActionGroup Name: " + result);
			}
			id.put("com.ca.apm.agent.extension.tibcobw.GroupActionNameKey",
					result);

			return result;
		}

		return "UnknownGroupAction";
	}

	/**
	 * Resolves the group type key from a static ProcessModelSchema field whose name comes from the
	 * shared name map. It then calls the static XiChild string getter with the activity's config
	 * node and that key, and converts the text with getValueOnString. A missing config, key or
	 * value leaves the text null, which gives code 0.
	 */
	private int getLoopType(Object groupObject, ClassLoader classLoader)
			throws NoSuchFieldException, IllegalAccessException,
			ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException {
		String groupTypeAsString = null;

		if (clsXiChild == null) {
			setClsXiChild(classLoader
					.loadClass("com.tibco.xml.datamodel.helpers.XiChild"));
		}

		if (clsExpName == null) {
			setClsExpName(classLoader
					.loadClass("com.tibco.xml.data.primitive.ExpandedName"));
		}

		if (clsProcMdlSch == null) {
			setClsProcMdlSch(classLoader
					.loadClass("com.tibco.pe.load.ProcessModelSchema"));
		}

		if (clsXiNode == null) {
			setClsXiNode(classLoader
					.loadClass("com.tibco.xml.datamodel.XiNode"));
		}

		if ((clsXiChild != null) && (clsExpName != null)
				&& (clsProcMdlSch != null)) {
			Object objConf = TibcoReflectionUtils
					.getMActivityGetConfigParms(groupObject);

			if (fldGrpType == null) {
				setFldGrpType(getClsProcMdlSch()
						.getDeclaredField(
								BWObfuscationHelper.getInstance().getMap()
										.get("F_ProcessModelSchema_GROUP_TYPE")));
				fldGrpType.setAccessible(true);
			}
			// The field is static, so it is read with a null target.
			Object groupTypeKey = fldGrpType.get(null);
			Object groupTypeValue = null;

			if ((groupTypeKey != null) && (objConf != null)) {
				Method method = clsXiChild.getDeclaredMethod(
						BWObfuscationHelper.getInstance().getMap()
								.get("M_XiChild_getString"),
						new Class[] { clsXiNode, clsExpName });
				method.setAccessible(true);

				groupTypeValue = method.invoke(null, new Object[] { objConf,
						groupTypeKey });
			}

			if (groupTypeValue != null) {
            groupTypeAsString = (String) groupTypeValue;
			}
		}

		return getValueOnString(groupTypeAsString);
	}

	/**
	 * Returns Start or End only for ProcessGroup probes; for any other probe, or on an exception,
	 * it returns null, which the caller turns into "UnknownFlowAction".
	 */
	public String getProcessGroupAction(InvocationData id) {
		String action  = null;
		String fullClassName = id.getProbeInformation().getProbeIdentification()
				.getProbeClassName();

		Object object = id.getInvocationObject();

      try {
			boolean isStartOfGroup = isStartOfGroup(object);

			if (fullClassName.contains("ProcessGroup")) { //process Activity Group
            if (isStartOfGroup) {
					action = START;
				}
            else {
					action = "End";
				}
			}
		}
      catch (Exception e) {
			TibcoBWUtils.getLogger().debug(e.getMessage(), e);
		}

		return action;
	}

	private String getProcessGroupActionNaming(InvocationData id, boolean debugEnabled) {
		String result = null;
		result = (String) id.get(
				"com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey");

		// Recomputes when nothing or only the placeholder is cached; if the recomputed value is
		// still null, the placeholder is returned without being stored.
		if (((result == null) || (result.equals("UnknownFlowAction")))
				&& ((result = getProcessGroupAction(id)) == null)) {
         return "UnknownFlowAction";
      }

		result = TibcoBWUtils.formatToBeResourceSafe(result);
		if (debugEnabled) {
			TibcoBWUtils.getLogger().debug("Found ProcessActionGroup Name: "
					+ result);
		}
		id.put("com.ca.apm.agent.extension.tibcobw.ProcessGroupActionNameKey",
				result);

		return result;
	}

	/**
	 * Follows the same reflective path as getLoopType but with the transaction-type key, and then
	 * maps the text through checkTranType. A missing config, key or value gives 0.
	 */
	private int getTransactionType(Object groupObject, ClassLoader classLoader)
			throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, NoSuchFieldException {
		String groupTypeAsString = null;
		assignClassVariables(classLoader);

		if ((clsXiChild != null) && (clsExpName != null)
				&& (clsProcMdlSch != null)) {
			Object objConf = TibcoReflectionUtils
					.getMActivityGetConfigParms(groupObject);

			if (fldtGrpType == null) {
				setFldtGrpType(getClsProcMdlSch()
						.getDeclaredField(
								BWObfuscationHelper.getInstance().getMap()
										.get("F_ProcessModelSchema_TRANSACTION_TYPE")));
				fldtGrpType.setAccessible(true);
			}
			Object transTypeKey = fldtGrpType.get(null);

			if ((transTypeKey != null) && (objConf != null)) {
            groupTypeAsString = getTransType(objConf, transTypeKey);
			}
		}

		if (groupTypeAsString != null) {
			return checkTranType(groupTypeAsString);
		}

		return 0;
	}

	/**
	 * Looks up the getter method again on every call and stores it in mthdGetString before
	 * invoking it statically on the config node and key.
	 */
	private String getTransType(Object objConf, Object transTypeKey)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		String groupTypeAsString = null;
		Object transTypeValue = null;
		setMthdGetString(clsXiChild.getDeclaredMethod(
				BWObfuscationHelper.getInstance().getMap()
						.get("M_XiChild_getString"),
				new Class[] { clsXiNode, clsExpName }));
		mthdGetString.setAccessible(true);
		transTypeValue = mthdGetString.invoke(null, new Object[] { objConf,
				transTypeKey });

		if (transTypeValue != null) {
			groupTypeAsString = (String) transTypeValue;
		}

		return groupTypeAsString;
	}

	/**
	 * The codes returned here are the case values in checkLoopGroup; null and unrecognised text
	 * both give 0, which is shown as "None|".
	 */
	private int getValueOnString(String loopValue) {
		if (loopValue == null) {
			return 0;
		}

		if ("errorLoop".equals(loopValue)) {
			return 2;
		}

		if ("repeat".equals(loopValue)) {
			return 4;
		}

		if ("while".equals(loopValue)) {
			return 5;
		}

		if ("inputLoop".equals(loopValue)) {
			return 3;
		}

		if ("pickFirstGroup".equals(loopValue)) {
			return 6;
		}

		if ("ifThenElse".equals(loopValue)) {
			return 7;
		}

		return 0;
	}

	/**
	 * Each token is handled independently, group action first. For example, "Groups|{groupaction}"
	 * on a while loop's start becomes "Groups|" plus the resource-safe form of "While_true|Start".
	 * A name with neither token is returned unchanged.
	 */
	public String INameFormatter_format(String name, InvocationData id) {
		String action = null;
		String pName = null;
		boolean debugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		int tokenIndex = name.indexOf("{groupaction}", 0);
		if (tokenIndex >= 0) {
			action = getGroupActionNaming(id, debugEnabled);
			name = StringUtils.replace(name, "{groupaction}", action);
		}

		tokenIndex = name.indexOf("{processgroupaction}", 0);
		if (tokenIndex >= 0) {
			pName = getProcessGroupActionNaming(id, debugEnabled);
			name = StringUtils.replace(name, "{processgroupaction}", pName);
		}
		return name;
	}

	/**
	 * The lock field is looked up on the invoked object's concrete class. The group counts as
	 * multiple only when the field's value is non-null and its toString contains "sharedLock"; a
	 * null value means a single group.
	 */
	private boolean isMultiple(Object object) throws NoSuchFieldException,
			IllegalAccessException {
		Object lockValue;

		if (getfFldIsMultiple() == null) {
			Field lockField = object
					.getClass()
					.getDeclaredField(
							BWObfuscationHelper.getInstance().getMap()
									.get("F_CriticalSectionGroup_criticalSectionLock"));
			setfFldIsMultiple(lockField);
			getfFldIsMultiple().setAccessible(true);
		}

		lockValue = getfFldIsMultiple().get(object);
		if ((lockValue != null) && (lockValue.toString().indexOf("sharedLock") != -1))
			return true;

		return false;
	}

	/**
	 * The start flag is declared on the superclass of the invoked object; a null value counts as
	 * not the start, which makes callers choose End or unlock.
	 */
	private boolean isStartOfGroup(Object object) throws NoSuchFieldException,
			IllegalAccessException {
		boolean isStartOfGroup = false;
		if (fFldIsStart == null) {
			Field startField = object
					.getClass()
					.getSuperclass()
					.getDeclaredField(
							BWObfuscationHelper.getInstance().getMap()
									.get("F_ActivityGroup_startOfGroup"));
			setfFldIsStart(startField);
			fFldIsStart.setAccessible(true);
		}

		Object startValue = fFldIsStart.get(object);

		if (startValue != null) {
			isStartOfGroup = ((Boolean) startValue).booleanValue();
		}

		return isStartOfGroup;
	}
}
