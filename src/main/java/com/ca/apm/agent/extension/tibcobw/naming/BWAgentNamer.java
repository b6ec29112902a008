/*
 * Works out an agent name for a TIBCO BusinessWorks engine and gives it to the agent through the
 * environment-info callback. ITimestampedRunnable_execute runs on heartbeat ticks and loads the
 * engine class reflectively through the system class loader. It reads the class's public static
 * props object and calls its getString for the domain, name and deployment properties. It joins
 * the domain with "_" and either the name or the deployment, and stores the result in
 * newAgentName, which the callback returns. Once a name exists and BWNameService holds a heartbeat
 * behavior, a tick removes that behavior.
 */
package com.ca.apm.agent.extension.tibcobw.naming;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.wily.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.wily.introscope.agent.environment.IAppserverEnvironmentInfoCallback;
import com.wily.util.feedback.Module;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BWAgentNamer implements ITimestampedRunnable,
		IAppserverEnvironmentInfoCallback {

	public BWAgentNamer(final IAgent agent) {
		this.agent = agent;
		module = new Module("TibcoBW");
	}

	/**
	 * Appends the name argument, or else the deployment name, to the buffer
	 *
	 * @param nameArgument
	 * @param buff
	 * @param deploymentName
	 */
	private void appendNameOrDeployment(final String nameArgument,
			final StringBuilder buff, final String deploymentName) {
		// The name property takes priority over the deployment, and the separator is added only
		// when a domain is already in the buffer. Example: domain "D", name null, deployment "X"
		// gives "D_X"; with a null domain it gives "X"; with name and deployment both null only
		// "D" remains.
		if (nameArgument != null) {
			buff.append((buff.length() > 0) ? SEPARATOR : "");
			buff.append(nameArgument);
		} else if (deploymentName != null) {
			buff.append((buff.length() > 0) ? SEPARATOR : "");
			buff.append(deploymentName);
		}
	}

	/**
	 * Extract deployment name
	 *
	 * @param obj
	 * @param method
	 * @return
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private String extractDeploymentName(final Object obj,
			final Method method) throws IllegalAccessException,
			InvocationTargetException {
		// The Method is getString(String) on the props object's runtime class, so each extract
		// call is a single property lookup by key.
		return (String) method.invoke(obj, P_DEPLOYMENT);
	}

	/**
	 * Extract domain name
	 *
	 * @param obj
	 * @param method
	 * @return
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private String extractDomainName(final Object obj, final Method method)
			throws IllegalAccessException, InvocationTargetException {
		return (String) method.invoke(obj, P_DOMAIN);
	}

	/**
	 * Extract name argument
	 *
	 * @param obj
	 * @param method
	 * @return
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private String extractNameArgument(final Object obj, final Method method)
			throws IllegalAccessException, InvocationTargetException {
		return (String) method.invoke(obj, P_NAME);
	}

	/**
	 * Returns "" before the first successful lookup, and afterwards the most recently built name.
	 */
	public String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedTemporarilyException,
			CallbackFailedPermanentlyException {
		TibcoBWUtils.getLogger().debug(module,
				"BWAgentNamer.getAgentName: " + newAgentName);
		return newAgentName;
	}

	public void ITimestampedRunnable_execute(final long timestamp) {
		String domainName = null;
		String nameArgument = null;
		String deploymentName = null;

		// The lookup repeats while no name has been found or while BWNameService has no behavior;
		// only when both exist does the tick unregister instead.
		if (!agentNameFound
				|| BWNameService.getTibcoNameBehavior() == null) {
			try {
				final Class<?> clazz = Class.forName(C_ENGINE, false, ClassLoader
						.getSystemClassLoader());
				if (clazz == null) {
					TibcoBWUtils.getLogger().debug(module,
							"Waiting for engile class initialization");
					return;
				}

				// getField finds only public fields, and get(null) below works because props is
				// static.
				final Field field = clazz.getField(F_PROPS);

				field.setAccessible(true);

				// A null props object leaves agentNameFound false, so the next tick tries again.
				final Object properties = field.get(null);
				if (properties != null) {
					final Method getStringMethod = properties.getClass()
							.getMethod(M_GETSTRING, String.class);

					domainName = extractDomainName(properties, getStringMethod);

					final StringBuilder buff = new StringBuilder();
					buff.append(
							(domainName == null) ? "" : domainName);

					nameArgument = extractNameArgument(properties,
							getStringMethod);
					deploymentName = extractDeploymentName(properties,
							getStringMethod);

					appendNameOrDeployment(nameArgument, buff, deploymentName);

					newAgentName = buff.toString();
					agentNameFound = true;

					TibcoBWUtils.getLogger().debug(module,
							"BWAgentNamer - Agent Name Found :" + newAgentName);
				} else {
					TibcoBWUtils.getLogger().info(module,
							"Not getting tibco engine properties");
				}
			} catch (final Exception e) {
				// Any reflection failure, including the engine class not being loadable yet, is
				// logged and leaves agentNameFound false, so the next tick retries.
				TibcoBWUtils.getLogger().error(module,
						"BWAgentNamer - Error in BW deployment", e);
			}
		} else {
			// Unregistering the behavior stops further ticks once the name is known.
			agent.IAgent_getCommonHeartbeat().removeBehavior(
					BWNameService.getTibcoNameBehavior());
		}
	}

	private final IAgent agent;

	private boolean agentNameFound = false;

	Module module;
	/**
	 * Starts empty so the callback has a non-null value before the engine properties are read.
	 */
	String newAgentName = "";
	private static final String C_ENGINE = "com.tibco.pe.core.Engine";

	private static final String F_PROPS = "props";
	private static final String M_GETSTRING = "getString";

	private static final String P_DEPLOYMENT = "tibco.deployment";
	private static final String P_DOMAIN = "tibco.domain";
	private static final String P_NAME = "name";

	private static final String SEPARATOR = "_";
}
