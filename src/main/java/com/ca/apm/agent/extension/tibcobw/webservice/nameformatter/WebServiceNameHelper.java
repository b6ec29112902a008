package com.ca.apm.agent.extension.tibcobw.webservice.nameformatter;

import com.ca.apm.agent.extension.tibcobw.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;

/**
 * Reads the transport context of a web service request executor.
 */
public class WebServiceNameHelper {

	/**
	 * Returns the request executor's transport context, or null when it has none or it cannot be
	 * read.
	 */
	public Object analyzeTransportContext(Object requestExecutor, IModuleFeedbackChannel feedback) {
		if (requestExecutor == null) {
			return null;
		}
		try {
			// A null field means the executor has no transport context field.
			Field transportContext = ReflectionUtils.getFRequestExecutorJakartaTransportContext(requestExecutor, feedback);
			return transportContext == null ? null : transportContext.get(requestExecutor);
		} catch (Exception e) {
			// A read failure is logged with the executor's class and then treated like a missing
			// context.
			feedback.error("Error reading the transport context of " + requestExecutor.getClass().getName(), e);
			return null;
		}
	}
}
