package com.ca.apm.agent.extension.tibcobw.util;

import com.wily.introscope.agent.IAgent;

/**
 * Finds the name of the queue or topic a JMS producer sends to, by reflection.
 */
public final class QueueNameHelper {

	/**
	 * Returned both when no name is found and when reflection fails.
	 */
	private static final String UNKNOWN_QUEUE = "UnknownQueue";

	/**
	 * The destination argument when it is a queue or topic, else the producer's own destination.
	 */
	public static Object extractQueueName(IAgent agent, Object destination, Object producer) {
		try {
			Object name = destinationName(destination);
			// The producer is asked for its destination only when the argument itself gives no
			// name.
			if (name == null && producer != null && ReflectionUtils.hasMethod(producer, "getDestination")) {
				name = destinationName(TibcoBWUtils.invokeMethodOnObject(producer, "getDestination"));
			}
			if (name != null) {
				return name;
			}
		} catch (Exception e) {
			// Any reflective failure is logged under ERROR_IN_QUEUE_NAME, and the unknown name is
			// returned.
			TibcoBWUtils.handleError(agent, "ERROR_IN_QUEUE_NAME", e);
		}
		return UNKNOWN_QUEUE;
	}

	private static Object destinationName(Object destination) throws Exception {
		if (destination == null) {
			return null;
		}
		// The queue name is tried before the topic name, so an object that has both yields its
		// queue name.
		if (ReflectionUtils.hasMethod(destination, "getQueueName")) {
			return TibcoBWUtils.invokeMethodOnObject(destination, "getQueueName");
		}
		if (ReflectionUtils.hasMethod(destination, "getTopicName")) {
			return TibcoBWUtils.invokeMethodOnObject(destination, "getTopicName");
		}
		return null;
	}

	private QueueNameHelper() {
	}
}
