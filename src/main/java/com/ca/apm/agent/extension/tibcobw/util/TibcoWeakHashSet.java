package com.ca.apm.agent.extension.tibcobw.util;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Objects with their path names, held weakly: an entry goes when its object is collected.
 */
public class TibcoWeakHashSet {

	/**
	 * Keys are compared with equals and held weakly; the path names are held strongly.
	 */
	private final WeakHashMap<Object, String> fEntries = new WeakHashMap<Object, String>();

	public synchronized void add(Object obj, String pathName) {
		fEntries.put(obj, pathName);
	}

	/**
	 * Copies the live entries into the given map and returns it.
	 */
	public synchronized Map addAll(Map map) {
		// Copies under the lock, so no add interleaves. The copied map then holds the objects
		// strongly.
		map.putAll(fEntries);
		return map;
	}
}
