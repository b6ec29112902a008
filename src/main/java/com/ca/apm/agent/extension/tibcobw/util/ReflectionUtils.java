package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection utilities for BW agent
 */
public class ReflectionUtils {

	/**
	 * Cached field from the last lookup; it is looked up again whenever the object's class differs
	 * from the field's declaring class.
	 */
	private static Field fRequestExecutorJakartaTransportContext = null;

	/**
	 * Creates simple stack trace for debuging purpose.
	 * 
	 * @return the stack of the caller, one frame per line
	 */
	public static String createStacktrace() {
		Throwable t = new Throwable();
		t.fillInStackTrace();
		StackTraceElement[] trace = t.getStackTrace();

		StringBuilder buf = new StringBuilder();
		// Starts at index 1 to drop this method's own frame, so the first line is its caller.
		for (int i = 1; i < trace.length; i++) {
			StackTraceElement e = trace[i];
			buf.append(e).append("\n");
		}
		return buf.toString();
	}
	
	
		
	/**
	 * Looks up each of the given field names in the class.
	 * 
	 * @return the last field found, or null if none was found
	 */
	private static Field findField(String[] splitValues , 		Class clazz, boolean isGetDeclaredField, IModuleFeedbackChannel moduleFeedback, String mapValues)
	{
		Field field = null;
		for (int i = 0; i < splitValues.length; i++) {

			splitValues[i] = splitValues[i].trim();

			try {

				if (isGetDeclaredField) {
					field = clazz.getDeclaredField(splitValues[i]);

					field.setAccessible(true);
				} else {

					field = clazz.getField(splitValues[i]);

					if (field != null) {
						field.setAccessible(true);
					}
				}

				if (field != null) {

					moduleFeedback.debug("*** Field name found " + field
							+ " map Values " + mapValues + " clazz is "
							+ clazz + " isDeclared " + isGetDeclaredField);

				}

			} catch (NoSuchFieldException e) {

				// Logs "not found" only when the last name fails, even if an earlier name matched.
				if (i == splitValues.length - 1) {

					moduleFeedback
							.debug("**Field Name not found map Values "
									+ mapValues + " clazz is " + clazz
									+ " isDeclared " + isGetDeclaredField);
				} else {

					moduleFeedback.debug("Fetching field name in progress");

				}

			}
		}	
		return field;
		
	}
	
	/**
	 * Finds the field with one of the given names.
	 * 
	 * @param mapValues          a string with values separated with comma(,), for example one option is "fInputStream", 
	 *                           other option is "f_buffer,f_channel"
	 * @param clazz          a class where to find the field with one of the given names
	 * @param isGetDeclaredField to tell that its a declared field
	 * @param moduleFeedback     channel for debug output
	 * @return                   the field or null if not found
	 */
	public static Field getFieldReflection(String mapValues, Class clazz, boolean isGetDeclaredField, IModuleFeedbackChannel moduleFeedback) {
	
		if (mapValues == null || mapValues.isEmpty()) {

			moduleFeedback.debug("Invalid input field name");
			return null;
		}
		// Splitting "a,b" yields two names; an input of only commas such as ",," yields an empty
		// array and is rejected below.
		String[] splitValues = mapValues.split(",");
		if (splitValues == null || splitValues.length == 0) {

			moduleFeedback.debug("Invalid input field name");
			return null;

		}

		return findField(splitValues, clazz, isGetDeclaredField, moduleFeedback, mapValues);
	}
	

	/**
	 * Finds the field F_RequestExecutor_JakartaTransportContext. F_RequestExecutor_JakartaTransportContext key
	 * to be obtained from obfuscation map and corresponding field to be obtained from 
	 * class using declared fields.
	 * 
	 */
	public static Field getFRequestExecutorJakartaTransportContext(Object obj, IModuleFeedbackChannel moduleFeedback) {
		// Only the declaring class is compared, so an object of a subclass triggers a fresh lookup
		// in the subclass, where getDeclaredField will not find an inherited field.
		Field field = fRequestExecutorJakartaTransportContext;
		if (field == null
				|| !field.getDeclaringClass()
						.equals(obj.getClass())) {
			Class clazz = obj.getClass();
			String jakartaTransportContextValue = BWObfuscationHelper
					.getInstance().getMap()
					.get("F_RequestExecutor_JakartaTransportContext");
			// A missing map key returns null and leaves any previously cached field in place.
			if (jakartaTransportContextValue == null) {
				return null;
			}

			moduleFeedback.debug(" getF_RequestExecutor_JakartaTransportContext constant is "
							+ jakartaTransportContextValue);
			field = getFieldReflection(
					jakartaTransportContextValue, clazz, true, moduleFeedback);
			fRequestExecutorJakartaTransportContext = field;
		}
		return field;
	}

	/**
	 * Determines whether object has method with given name.
	 */
	public static boolean hasMethod(Object object, String methodName) {
		try {
			// getMethod finds only public methods with no parameters, including inherited ones.
			Method method = object.getClass().getMethod(methodName);

			return (method != null);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Invokes method on target object by its name.
	 */
	public static Object invoke(Object target, String methodName,
			IModuleFeedbackChannel moduleFeedback) {
		try {
			if (target == null) {
				return null;
			}

			// Only public no-argument methods are found; any failure, including an exception
			// thrown by the method, is logged and returns null.
			Method method = target.getClass().getMethod(methodName);
			method.setAccessible(true);

			return method.invoke(target);
		} catch (Exception e) {
			moduleFeedback.error("Error on method invocation: " + methodName);
			moduleFeedback.error(e);

			return null;
		}
	}

	private ReflectionUtils() {
	}
}
