/*
 * Polls registered process method objects on each heartbeat and records each returned parameter as
 * a string metric under a job name. ITimestampedRunnable_execute calls getProcessesMetrics for
 * each object, which passes the object's own getArguments result to onInvoke and hands each index
 * to reportParameter. The result is read as blocks of 11: the entry at offset 1 names the job and
 * the entry at offset 0 is skipped. So jobName is only right when indexes are read in ascending
 * order.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class ProcessesMonitor implements ITimestampedRunnable {

	private static ProcessesMonitor instance = null;

	private final IAgent iAgent;
	private DataAccumulatorFactory dataAccumulatorFactory;

	private ArrayList<Object> methodObjectList;

	// The job name of the block being reported, read at its index 1.
	private String jobName = null;

	private static final String COMP = "Processes";
	private static final String ERROR_IN_HAWKMONITOR_PROCESSES = "ERROR_IN_HAWKMONITOR_PROCESSES";

	/**
	 * Returns the shared instance, built from the first agent passed; later agent arguments are
	 * ignored.
	 */
	public static ProcessesMonitor getInstance(IAgent agent) {
		if (instance == null) {
			instance = new ProcessesMonitor(agent);
		}
		return instance;
	}

	public ProcessesMonitor(IAgent agent) {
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
	 * Example: index 12 gives 12 % 11 == 1, so its value becomes jobName and is also reported;
	 * index 22 gives 0 and is neither stored nor reported. A null value is reported as "0".
	 */
	private void reportParameter(int i, Object result) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
				new Class[] { int.class }, new Object[] { Integer.valueOf(i) });
		final int limit = 11;

		if (param != null) {
			String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
			Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
			if (i % limit == 1) {
				jobName = String.valueOf(value);
			}

			if (i % limit != 0) {
				if (value != null) {
					TibcoBWUtils.getLogger().debug(name + ": " + value.toString());
					reportMetric(COMP + "|" + jobName, name, value.toString());
				} else {
					TibcoBWUtils.getLogger().debug(name + ": NULL");
					reportMetric(COMP + "|" + jobName, name, "0");
				}
			}
		}
	}

	private void getProcessesMetrics(Object methodObj) {
		try {
			TibcoBWUtils.getLogger().debug("ProcessesMonitor.getProcessesMetrics()");

			Class amiParameterList = Class.forName(
					"COM.TIBCO.hawk.ami.AmiParameterList", false,
					ClassLoader.getSystemClassLoader());

			// The object's own arguments are forwarded, where the other monitors in this package
			// pass null.
			Object argument = TibcoBWUtils.invokeMethodOnObject(methodObj, "getArguments");

			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
					new Class[] { amiParameterList },
					new Object[] { argument });

			if (result != null) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("Processes Size: " + size);
				for (int i = 0; i < size; i++)
					reportParameter(i, result);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, e);
		}
	}

	public void init() {
		try {
			TibcoBWUtils.getLogger().debug("init method");
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, e);
		}
	}

	@Override
	public void ITimestampedRunnable_execute(long millis) {
		try {
			Object obj;
			Iterator<Object> itr = methodObjectList.iterator();
			while (itr.hasNext()) {
				obj = itr.next();
				getProcessesMetrics(obj);
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, e);
		}
	}

	public void registerMethodObject(Object methodObj) {
		methodObjectList.add(methodObj);
	}

	/**
	 * Every parameter, numeric or not, is recorded as a string after formatToBeResourceSafe, under
	 * "Tibco|Hawk Metrics|Processes|<job>:<name>"; a failure is logged and the next parameter is
	 * still reported.
	 */
	private void reportMetric(String component, String name, String value) {
		try {
			dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator(
					"Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
		} catch (Exception e) {
			TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR_PROCESSES, e);
		}
	}
}
