/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.spec.server.transactiontrace;

import java.util.UUID;

public class GUIDGenerator {

	private static final GUIDGenerator sInstance = new GUIDGenerator();

	public static GUIDGenerator getInstance() {
		return sInstance;
	}

	public String generateKey() {
		return UUID.randomUUID().toString();
	}
}
