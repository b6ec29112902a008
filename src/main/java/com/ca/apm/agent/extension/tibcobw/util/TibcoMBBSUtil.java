package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.trace.InvocationData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which front end a correlation id belongs to, so that the front end follows the
 * transaction when a server side replaces the id with an incoming one.
 */
public final class TibcoMBBSUtil {

	/**
	 * Safe for concurrent tracer threads. Entries are never expired; they only move in
	 * updateFrontend.
	 */
	private static final Map<String, String> sFrontends = new ConcurrentHashMap<String, String>();

	public static void addFrontendEntry(String corId, InvocationData data) {
		// The null checks matter because ConcurrentHashMap rejects null keys and values.
		if (corId != null && data != null) {
			// A later entry for the same id replaces the earlier one.
			sFrontends.put(corId, getLastFrontendCursor(data));
		}
	}

	public static String getFrontend(String corId) {
		return corId == null ? null : sFrontends.get(corId);
	}

	/**
	 * Moves the front end of the previous id to the new one.
	 */
	public static void updateFrontend(String prevCorId, String newCorId) {
		// Null ids, and an id replaced by itself, leave the map as it is.
		if (prevCorId == null || newCorId == null || prevCorId.equals(newCorId)) {
			return;
		}
		String frontend = sFrontends.remove(prevCorId);
		// When the previous id had no front end, newCorId keeps whatever entry it already had.
		if (frontend != null) {
			sFrontends.put(newCorId, frontend);
		}
	}

	/**
	 * The front end of an invocation is the probed class and method that started the work.
	 */
	public static String getLastFrontendCursor(InvocationData data) {
		// For a probe on com.example.OrderServlet.service this gives
		// "com.example.OrderServlet.service".
		return data.getProbeInformation().getProbeIdentification().getProbeClassName() + "."
				+ data.getProbeInformation().getProbeIdentification().getProbeMethodName();
	}

	private TibcoMBBSUtil() {
	}
}
