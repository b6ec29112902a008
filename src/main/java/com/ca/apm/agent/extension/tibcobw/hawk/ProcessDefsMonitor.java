/*
 * Polls registered process-definition method objects on each heartbeat and turns the parameter
 * lists they return into agent metrics. ITimestampedRunnable_execute walks methodObjectList,
 * getProcessDefsMetrics calls each object's onInvoke by reflection, and reportParameter reads each
 * parameter by index. It treats the list as blocks of 21 whose first entry names the process. When
 * the activities property is on, each new process name triggers getActivitiesMetrics, which asks
 * the activities method object about that process and reports its blocks of 18. The processName
 * and activityName fields carry the current block's name from one index to the next, so parameters
 * must be read in ascending order.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class ProcessDefsMonitor implements ITimestampedRunnable {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static ProcessDefsMonitor instance = null;

	private final IAgent iAgent;
	/**
	 * Taken from the agent once at construction; every metric is written through it.
	 */
	private DataAccumulatorFactory dataAccumulatorFactory;

	/**
	 * Method objects queried on every heartbeat; an object registered twice is queried twice per
	 * cycle.
	 */
	private ArrayList<Object> methodObjectList;

	// The process and activity names of the blocks being reported, read at their first index.
	private String processName = null;
	private String activityName = null;

	private static final String COMP = "ProcessDefs";

	private static final String ERROR_IN_HAWKMONITOR_PROCESSDEFS = "ERROR_IN_HAWKMONITOR_PROCESSDEFS";

	private static final String K_NAME = "Name";
	private static final String K_STARTER = "Starter";
	private static final String K_TRACING = "Tracing";
	private static final String K_LAST_RETURN_CODE = "LastReturnCode";
	private static final String K_CALLED_PROCESS_DEFS = "CalledProcessDefs";
	private static final String K_ACTIVITY_CLASS = "ActivityClass";

	/**
	 * The one method object used for per-process activity lookups; each
	 * registerActivitiesMethodObject call replaces it, and it stays null until the first call.
	 */
	private Object activitiesMethodObject = null;

	/**
	 * Returns the shared instance, built from the first agent passed; later calls ignore their
	 * agent argument.
	 */
	public static ProcessDefsMonitor getInstance(IAgent agent) {
		if (instance == null) {
			instance = new ProcessDefsMonitor(agent);
		}
		return instance;
	}

	public ProcessDefsMonitor(IAgent agent) {
		methodObjectList = new ArrayList<Object>();
		iAgent = agent;
		dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}

	/**
	 * Deregister method object
	 * @param methodObj
	 */
	public void deRegisterMethodObject(Object methodObj) {
		// ArrayList.remove drops only the first element equal to the argument, so an object
		// registered twice stays in the list once.
		methodObjectList.remove(methodObj);
	}

	/**
	 * Reads parameter i of the result and reports it under the current process name. Example with
	 * blocks of 21: index 42 gives 42 % 21 == 0, so its value becomes the process name and, when
	 * enabled, starts the activity lookup; indexes 43 to 62 are then reported under that name.
	 */
	private void reportParameter(int i, Object result) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
				new Class[] { int.class }, new Object[] { Integer.valueOf(i) });
		final int limit = 21;

		if (param != null) {
			String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
			Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
			// The name is taken at the block start and kept for the block's other indexes.
			if (i % limit == 0) {
				// String.valueOf turns a null value into the text "null", which then becomes part
				// of the metric path.
				processName = String.valueOf(value);
				if (TibcoBWUtils.getHawkPropertyValue("com.ca.apm.agent.extension.tibcobw.hawkmonitor.activities")) {
					getActivitiesMetrics(processName);
				}
			}

			if (value != null) {
				TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
				reportMetric(COMP + "|" + processName, name, value.toString());
			} else {
				TibcoBWUtils.getLogger().debug(name + ": NULL");
				reportMetric(COMP + "|" + processName, name, "");
			}
		}
	}

	/**
	 * Reports parameter i of an activities result under both process and activity name, using
	 * blocks of 18. Example: index 19 gives 19 % 18 == 1, so its value becomes the activity name
	 * and is reported too; index 36 gives 0, so that entry is read but not reported.
	 */
	private void reportActivityParameter(int i, Object result, String processName)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
				new Class[] { int.class }, new Object[] { Integer.valueOf(i) });
		final int limit = 18;

		if (param != null) {
			String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
			Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
			if (i % limit == 1) {
				activityName = String.valueOf(value);
			}

			if (i % limit != 0) {
				if (value != null) {
					TibcoBWUtils.getLogger().debug(name + ": " + value.toString());

					reportActivityMetric(COMP + "|" + processName + "|"
							+ activityName, name, value.toString());
				} else {
					TibcoBWUtils.getLogger().debug(name + ": NULL");
					reportActivityMetric(COMP + "|" + processName + "|"
							+ activityName, name, "");
				}
			}
		}
	}

	/**
	 * Builds a one-element list holding a ProcessDefName parameter with an empty second field and
	 * the process name as its value. It passes the list to the activities method object's onInvoke
	 * and reports the entries returned. Any exception is caught and sent to handleError under the
	 * activities key, so the caller's loop over process parameters goes on.
	 */
	private void getActivitiesMetrics(String processName) {
		try {
			TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getActivitiesMetrics()");

			// Loaded through the system class loader without running its initializers, only to
			// name parameter types for the reflective lookups.
			Class amiParameterList = Class.forName(
					"COM.TIBCO.hawk.ami.AmiParameterList", false,
					ClassLoader.getSystemClassLoader());

			Class amiParameter = Class.forName(
					"COM.TIBCO.hawk.ami.AmiParameter", false,
					ClassLoader.getSystemClassLoader());

			Class[] stringArgClass = new Class[] { String.class, String.class,
					Object.class };

			Constructor constAmiParameter = amiParameter
					.getConstructor(stringArgClass);

			Object[] amiElement = new Object[] { "ProcessDefName", "",
					processName };

			Object amiParObject = constAmiParameter.newInstance(amiElement);

			// Passing null to getConstructor selects the no-argument constructor.
			Constructor constAmiParameterList = amiParameterList
					.getConstructor(null);

			Object amiParListObject = constAmiParameterList.newInstance();

			TibcoBWUtils.invokeMethodOnObject(amiParListObject, "add",
					new Class[] { amiParameter }, new Object[] { amiParObject });

			Object result = TibcoBWUtils.invokeMethodOnObject(activitiesMethodObject,
					"onInvoke", new Class[] { amiParameterList },
					new Object[] { amiParListObject });

			if (result != null) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("ActivitiesMetric Size: "+ size);
				// Starts at 1, so index 0 of the activities result is never read.
				for (int i = 1; i < size; i++)
					reportActivityParameter(i, result, processName);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", e);
		}
	}

	/**
	 * Calls onInvoke with a null argument list and reports each returned parameter in index order.
	 * An exception from the reflective calls ends this object's pass and goes to handleError,
	 * while the other registered objects are still queried.
	 */
	private void getProcessDefsMetrics(Object methodObj) {
		try {
			TibcoBWUtils.getLogger().debug("ProcessDefsMonitor.getProcessDefsMetrics()");

			Class amiParameterList = Class.forName(
					"COM.TIBCO.hawk.ami.AmiParameterList", false,
					ClassLoader.getSystemClassLoader());

			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
					new Class[] { amiParameterList }, new Object[] { null });

			if (result != null) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug(
						"ProcessDefs Size: " + size);
				for (int i = 0; i < size; i++)
					reportParameter(i, result);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, e);
		}
	}

	/**
	 * Only logs; the monitor needs no setup beyond construction.
	 */
	public void init() {
		try {
			TibcoBWUtils.getLogger().debug("init  method");
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, e);
		}
	}

	@Override
	public void ITimestampedRunnable_execute(long millis) {
		try {
			Object obj;
			Iterator<Object> itr = methodObjectList.iterator();
			while (itr.hasNext()) {
				obj = itr.next();
				getProcessDefsMetrics(obj);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, e);
		}
	}

	public void registerActivitiesMethodObject(Object methodObj) {
		this.activitiesMethodObject = methodObj;
	}

	/**
	 * Register method object
	 * 
	 * @param methodObj
	 */
	public void registerMethodObject(Object methodObj) {
		methodObjectList.add(methodObj);
	}

	/**
	 * Name, Tracing, LastReturnCode, CalledProcessDefs and ActivityClass are recorded as strings.
	 * Every other name is parsed as a long counter, with null or empty mapped to "0". A
	 * non-numeric value makes new Long throw NumberFormatException, which is caught and logged, so
	 * the next parameter is still reported.
	 */
	private void reportActivityMetric(String component, String name, String value) {
		try {
			if (name.equals(K_NAME) || name.equals(K_TRACING)
					|| name.equals(K_LAST_RETURN_CODE)
					|| name.equals(K_CALLED_PROCESS_DEFS)
					|| name.equals(K_ACTIVITY_CLASS)) {
				dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator(
						"Tibco|Hawk Metrics|" + component + ":" + name)
						.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
			} else {
				if (value == null || value.length() == 0) {
					value = "0";
				}
				dataAccumulatorFactory
						.safeGetLongFluctuatingCounterDataAccumulator(
								"Tibco|Hawk Metrics|" + component + ":" + name)
						.ILongCounterDataAccumulator_setValue(
								new Long(value));
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_ACTIVITIES", e);
		}
	}

	/**
	 * Only Name and Starter go to string accumulators; every other parameter is parsed as a long.
	 * Example: component "ProcessDefs|P1" and name "X" give the metric "Tibco|Hawk
	 * Metrics|ProcessDefs|P1:X".
	 */
	private void reportMetric(String component, String name, String value) {
		try {
			if (name.equals(K_NAME) || name.equals(K_STARTER)) {
				dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator(
						"Tibco|Hawk Metrics|" + component + ":" + name)
						.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
			} else {
				// Compares by reference; this matches the "" literal passed by reportParameter because
				// identical literals are interned.
				if (value == "") {
					value = "0";
				}
				dataAccumulatorFactory
						.safeGetLongFluctuatingCounterDataAccumulator(
								"Tibco|Hawk Metrics|" + component + ":" + name)
						.ILongCounterDataAccumulator_setValue(
								new Long(value));
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSDEFS, e);
		}
	}
}
