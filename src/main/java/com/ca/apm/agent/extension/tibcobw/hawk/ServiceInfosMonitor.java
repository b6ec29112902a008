/*
 * Polls registered service-info method objects on each heartbeat and records each returned
 * parameter as a string metric. ITimestampedRunnable_execute calls getServiceInfosMetrics for each
 * object, which calls onInvoke with a null argument list and passes each index to reportParameter.
 * Entries come in blocks of 9 whose first entry names the process. processName keeps that name
 * across the block, so indexes must be read in order.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class ServiceInfosMonitor implements ITimestampedRunnable {

	private static ServiceInfosMonitor instance = null;

	private final IAgent iAgent;
	private DataAccumulatorFactory dataAccumulatorFactory;

	private ArrayList<Object> methodObjectList;

	// The process name of the block being reported, read at its first index.
	private String processName = null;

	private static final String COMP = "ServicesInfo";
	private static final String K_BINDING_NAME = "bindingName";
	private static final String ERROR_IN_HAWKMONITOR_SERVICEINFOS = "ERROR_IN_HAWKMONITOR_SERVICEINFOS";

	/**
	 * Returns the shared instance, built from the first agent passed; later agent arguments are
	 * ignored.
	 */
	public static ServiceInfosMonitor getInstance(IAgent agent) {
		if (instance == null) {
			instance = new ServiceInfosMonitor(agent);
		}
		return instance;
	}

	public ServiceInfosMonitor(IAgent agent) {
		methodObjectList = new ArrayList<Object>();
		iAgent = agent;
		dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}

	public void deRegisterMethodObject(Object methodObj) {
		// Removes only the first equal element, so an object registered twice stays in the list
		// once.
		methodObjectList.remove(methodObj);
	}

	/**
	 * Example: index 18 gives 18 % 9 == 0, so its value becomes processName and is itself reported
	 * under that name; indexes 19 to 26 follow under it. A name equal to bindingName in any letter
	 * case is reported as BindingName, but only when its value is non-null.
	 */
	private void reportParameter(int i, Object result) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
				new Class[] { int.class }, new Object[] { Integer.valueOf(i) });
		final int limit = 9;

		if (param != null) {
			String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
			Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
			if (i % limit == 0)
				processName = String.valueOf(value);

			if (value != null) {
				if (name.equalsIgnoreCase(K_BINDING_NAME)) {
					name = "BindingName";
				}
				TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
				reportMetric(COMP + "|" + processName, name, value.toString());
			} else {
				TibcoBWUtils.getLogger().debug(name + ": NULL");
				// A null value is recorded as an empty string.
				reportMetric(COMP + "|" + processName, name, "");
			}
		}
	}

	private void getServiceInfosMetrics(Object methodObj) {
		try {
			Class amiParameterList = Class.forName(
					"COM.TIBCO.hawk.ami.AmiParameterList", false,
					ClassLoader.getSystemClassLoader());

			// A null argument list is passed; a null result is skipped and nothing is reported.
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
					new Class[] { amiParameterList }, new Object[] { null });

			if (result != null) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("ServiceInfos Size: " + size);
				for (int i = 0; i < size; i++)
					reportParameter(i, result);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, e);
		}
	}

	public void init() {
		try {
			TibcoBWUtils.getLogger().debug("init method");
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, e);
		}
	}

	@Override
	public void ITimestampedRunnable_execute(long millis) {
		try {
			Object obj;
			Iterator<Object> itr = methodObjectList.iterator();
			while (itr.hasNext()) {
				obj = itr.next();
				getServiceInfosMetrics(obj);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, e);
		}
	}

	public void registerMethodObject(Object methodObj) {
		methodObjectList.add(methodObj);
	}

	/**
	 * All values are recorded as strings, under "Tibco|Hawk
	 * Metrics|ServicesInfo|<process>:<name>"; a failure is logged and the next parameter is still
	 * reported.
	 */
	private void reportMetric(String component, String name, String value) {
		try {
			dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator(
					"Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_SERVICEINFOS, e);
		}
	}
}
