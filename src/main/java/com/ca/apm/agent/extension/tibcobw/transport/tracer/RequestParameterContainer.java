package com.ca.apm.agent.extension.tibcobw.transport.tracer;

import java.util.HashMap;

/**
 * The parameters of the request the current thread is working on, such as the namespace,
 * operation and URI of a web service call.
 */
public class RequestParameterContainer extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each thread gets an empty container on its first get. The container lasts as long as the
	 * thread, and nothing here clears it between requests.
	 */
	private static final ThreadLocal<RequestParameterContainer> sCurrent = new ThreadLocal<RequestParameterContainer>() {
		protected RequestParameterContainer initialValue() {
			return new RequestParameterContainer();
		}
	};

	/**
	 * Returns the same container every time on the same thread.
	 */
	public static RequestParameterContainer get() {
		return sCurrent.get();
	}
}
