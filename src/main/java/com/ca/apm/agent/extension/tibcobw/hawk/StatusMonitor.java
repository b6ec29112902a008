/*
 * Polls registered status method objects on each heartbeat and records the returned parameters
 * under one process name. ITimestampedRunnable_execute calls getStatusMetrics for each object,
 * which calls onInvoke with a null argument list and passes each index to reportParameter in
 * order. Unlike the block-based monitors, only index 0 sets processName, so every later entry of a
 * result goes under it. reportMetric sends Uptime, New Errors and Total Errors to long counters
 * and everything else to string accumulators.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class StatusMonitor implements ITimestampedRunnable {

	private static StatusMonitor instance = null;

	private final IAgent iAgent;
	private DataAccumulatorFactory dataAccumulatorFactory;

	private ArrayList<Object> methodObjectList;

	// The process name of the block being reported, read at its index 0.
	private String processName = null;

	private static final String COMP = "Status";
	private static final String ERROR_IN_HAWKMONITOR_STATUS = "ERROR_IN_HAWKMONITOR_STATUS";

	private static final String K_UPTIME = "Uptime";
	private static final String K_NEW_ERRORS = "New Errors";
	private static final String K_TOTAL_ERRORS = "Total Errors";

	/**
	 * Returns the shared instance, built from the first agent passed; later agent arguments are
	 * ignored.
	 */
	public static StatusMonitor getInstance(IAgent agent) {
		if (instance == null) {
			instance = new StatusMonitor(agent);
		}
		return instance;
	}

	public StatusMonitor(IAgent agent) {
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
	 * Only parameter 0 supplies the process name; the later indexes are reported under it.
	 */
	private void reportParameter(int i, Object result) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
				new Class[] { int.class }, new Object[] { Integer.valueOf(i) });

		if (param != null) {
			String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
			Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
			// processName is a field, so if index 0 returns no parameter, the name from the
			// previous result is kept.
			if (i == 0)
				processName = String.valueOf(value);

			if (value != null) {
				TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
				reportMetric(COMP + "|" + processName, name, value.toString());
			} else {
				TibcoBWUtils.getLogger().debug(name + ": NULL");
				reportMetric(COMP + "|" + processName, name, "");
			}
		}
	}

	private void getStatusMetrics(Object methodObj) {
		try {
			TibcoBWUtils.getLogger().debug("StatusMonitor.getStatusMetrics()");

			Class amiParameterList = Class.forName(
					"COM.TIBCO.hawk.ami.AmiParameterList", false,
					ClassLoader.getSystemClassLoader());

			// A null argument list is passed; a null result is skipped and nothing is reported.
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
					new Class[] { amiParameterList }, new Object[] { null });

			if (result != null) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("StatusMonitor Size: " + size);
				for (int i = 0; i < size; i++)
					reportParameter(i, result);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_STATUS, e);
		}
	}

	public void init() {
		try {
			TibcoBWUtils.getLogger().debug("init method");
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_STATUS, e);
		}
	}

	@Override
	public void ITimestampedRunnable_execute(long millis) {
		try {
			Object obj;
			Iterator<Object> itr = methodObjectList.iterator();
			while (itr.hasNext()) {
				obj = itr.next();
				getStatusMetrics(obj);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_STATUS, e);
		}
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
	 * Example: name "Uptime" with value "" sets the counter "Tibco|Hawk Metrics|Status|P1:Uptime"
	 * to 0. A non-numeric counter value makes new Long throw NumberFormatException, which the
	 * catch passes to handleError.
	 */
	private void reportMetric(String component, String name, String value) {
		try {
			if (name.equals(K_UPTIME) || name.equals(K_NEW_ERRORS)
					|| name.equals(K_TOTAL_ERRORS)) {
				// Reference comparison against the interned "" literal passed by reportParameter, which
				// turns a missing counter value into 0.
				if (value == "") {
					value = "0";
				}
				dataAccumulatorFactory
						.safeGetLongFluctuatingCounterDataAccumulator(
								"Tibco|Hawk Metrics|" + component + ":" + name)
						.ILongCounterDataAccumulator_setValue(
								new Long(value));
			} else {
				dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator(
						"Tibco|Hawk Metrics|" + component + ":" + name)
						.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_STATUS, e);
		}
	}
}
