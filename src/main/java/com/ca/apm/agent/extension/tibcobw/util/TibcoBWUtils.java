package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Logging, reflection and configuration helpers used by every part of the extension.
 */
public final class TibcoBWUtils {

	/**
	 * Every configuration switch below is this prefix plus a suffix, for example
	 * "com.ca.apm.agent.extension.tibcobw.mbbs.enabled".
	 */
	private static final String PREFIX = "com.ca.apm.agent.extension.tibcobw.";

	/**
	 * Stands in for the feedback channel while no agent is available: there is nowhere to log to,
	 * so debug is off and every message is dropped.
	 */
	private static final IModuleFeedbackChannel NO_AGENT_LOGGER = (IModuleFeedbackChannel) Proxy.newProxyInstance(
			TibcoBWUtils.class.getClassLoader(), new Class[] { IModuleFeedbackChannel.class }, new InvocationHandler() {
				// Methods returning boolean, such as isDebugEnabled, get false, and every other
				// method gets null.
				public Object invoke(Object proxy, Method method, Object[] args) {
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}
			});

	/**
	 * The extension logs through the feedback channel of the agent that loaded it.
	 */
	public static IModuleFeedbackChannel getLogger() {
		try {
			// The agent is looked up on every call, so an agent that becomes available later is
			// used from then on.
			return AgentShim.getAgent().IAgent_getModuleFeedback();
		} catch (AgentNotAvailableException e) {
			return NO_AGENT_LOGGER;
		}
	}

	/**
	 * Logs the failure under the given key; the stack trace goes to the debug log.
	 */
	public static void handleError(IAgent agent, String key, Exception e) {
		// With a null agent the error goes to the agent found by getLogger, or is dropped when no
		// agent is available.
		IModuleFeedbackChannel logger = agent == null ? getLogger() : agent.IAgent_getModuleFeedback();
		logger.error(key + ": " + e);
		// The stack trace is formatted only when debug is on.
		if (logger.isDebugEnabled()) {
			logger.debug(dumpStackTrace(e));
		}
	}

	public static Object invokeMethodOnObject(Object obj, String methodName) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		return invokeMethodOnObject(obj, methodName, new Class[0], TibcoConstants.EMPTY_OBJECT_ARRAY);
	}

	/**
	 * Invokes the public method with the given parameter types on the object.
	 */
	public static Object invokeMethodOnObject(Object obj, String methodName, Class[] parameterTypes, Object[] args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// getMethod finds public methods only, inherited ones included. Arguments must match
		// parameterTypes exactly.
		Method method = obj.getClass().getMethod(methodName, parameterTypes);
		// Lets a public method declared by a non-public class be invoked.
		method.setAccessible(true);
		return method.invoke(obj, args);
	}

	public static Object invokeMethodOnClass(Class clazz, String methodName) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		return invokeMethodOnClass(clazz, methodName, new Class[0], TibcoConstants.EMPTY_OBJECT_ARRAY);
	}

	/**
	 * Invokes the public static method with the given parameter types on the class.
	 */
	public static Object invokeMethodOnClass(Class clazz, String methodName, Class[] parameterTypes, Object[] args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method method = clazz.getMethod(methodName, parameterTypes);
		method.setAccessible(true);
		// The receiver is null because the method is static.
		return method.invoke(null, args);
	}

	/**
	 * Returns the value of the named field, declared on the object's class or one of its
	 * superclasses.
	 */
	public static Object getField(Object obj, String fieldName) throws NoSuchFieldException, IllegalAccessException {
		// Walks from the runtime class up to Object, private fields included. The first
		// declaration found wins, so a subclass field hides a superclass field of the same name.
		for (Class clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the field.
		throw new NoSuchFieldException(fieldName + " in " + obj.getClass().getName());
	}

	/**
	 * Makes a value safe in the resource part of a metric name: the metric separator ":" becomes
	 * "_", while "|" still separates resources, as in the group action "While_true|Start". Null
	 * stays null.
	 */
	public static String formatToBeResourceSafe(String value) {
		// For example "Orders:Create|Start" becomes "Orders_Create|Start".
		return value == null ? null : value.replace(':', '_');
	}

	public static String dumpStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static boolean correlationHTTPInsertionEnabled() {
		return isEnabled(PREFIX + "correlation.http.insertion", true);
	}

	public static boolean correlationHTTPReadEnabled() {
		return isEnabled(PREFIX + "correlation.http.read", true);
	}

	public static boolean correlationJMSInsertionEnabled() {
		return isEnabled(PREFIX + "correlation.jms.insertion", true);
	}

	public static boolean correlationJMSReadEnabled() {
		return isEnabled(PREFIX + "correlation.jms.read", true);
	}

	public static boolean correlationSOAPInsertionEnabled() {
		return isEnabled(PREFIX + "correlation.soap.insertion", true);
	}

	public static boolean correlationSOAPReadEnabled() {
		return isEnabled(PREFIX + "correlation.soap.read", true);
	}

	/**
	 * Unlike the correlation switches, this one is off unless set to true.
	 */
	public static boolean isMBBSEnabled() {
		return isEnabled(PREFIX + "mbbs.enabled", false);
	}

	public static boolean isSerializationEnabled() {
		return isEnabled(PREFIX + "correlation.serialization.enabled", false);
	}

	/**
	 * A Hawk property such as com.ca.apm.agent.extension.tibcobw.hawkmonitor.activities is off
	 * unless set to true.
	 */
	public static boolean getHawkPropertyValue(String propertyName) {
		return isEnabled(propertyName, false);
	}

	/**
	 * Reads a switch from the agent's configuration: "true" or "false" in any case, else the
	 * default.
	 */
	private static boolean isEnabled(String propertyName, boolean defaultValue) {
		String value = null;
		try {
			// With no agent available the value stays null, and the default applies.
			value = AgentShim.getAgent().IAgent_getConfigurationManager().getProperty(propertyName);
		} catch (AgentNotAvailableException e) {
			// the default applies
		}
		if (value == null) {
			return defaultValue;
		}
		// Surrounding blanks are ignored. With a true default anything but "false" is on, so "yes"
		// gives true. With a false default only "true" is on, so "yes" gives false.
		return defaultValue ? !"false".equalsIgnoreCase(value.trim()) : "true".equalsIgnoreCase(value.trim());
	}

	private TibcoBWUtils() {
	}
}
