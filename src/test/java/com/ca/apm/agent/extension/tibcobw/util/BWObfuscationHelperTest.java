/*
 * Tests the singleton helper that loads a member name map from mapping.xml and reports the BW and
 * Rendezvous versions. In the map, entries common to all versions are overridden by those for the
 * running BW version. Tests that need a fresh load clear the private static sInstance by
 * reflection before and after, so the next getInstance rebuilds the map. With the unit flag set,
 * the map holds the K_ entries and not F_Job_M.
 */
package com.ca.apm.agent.extension.tibcobw.util;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.StandInAgent;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class BWObfuscationHelperTest {

	/** The helper is built with the installed agent. */
	private static final StandInAgent AGENT = TestAgent.AGENT;

	private static void reset() throws Exception {
		// Clearing the cached instance forces the next getInstance to load the map again under the
		// current agent and flag.
		Field instance = BWObfuscationHelper.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Job 2: mapping.xml's common names, overridden by the running version's; BW and Rendezvous versions. */
	@Test
	public void mapsCommonNamesOverriddenForTheRunningVersion() throws Exception {
		BWObfuscationHelper helper = BWObfuscationHelper.getInstance();
		assertSame(helper, BWObfuscationHelper.getInstance());
		assertEquals("contextMap", helper.getMap().get("F_Job_M"));
		assertEquals("transportContext", helper.getMap().get("F_RequestExecutor_JakartaTransportContext"));
		assertEquals("5.14.0", helper.getTBWVersion());
		assertEquals("8.4.5", helper.getTibRVVersion());
	}

	@Test
	public void mapsNamesWhileNoAgentIsAvailable() throws Exception {
		reset();
		// The helper must still build the map with no agent installed; the shared agent is put
		// back in finally for other tests.
		AgentShim.setAgent(null);
		try {
			assertEquals("contextMap", BWObfuscationHelper.getInstance().getMap().get("F_Job_M"));
		} finally {
			AgentShim.setAgent(AGENT);
			reset();
		}
	}

	@Test
	public void onlyTheExactRunningVersionOverridesCommonNames() throws Exception {
		reset();
		BWObfuscationHelper.setUnitFlag(true);
		try {
			Map<String, String> map = BWObfuscationHelper.getInstance().getMap();
			// K_override takes the running version's value over the common one, K_common comes
			// only from the common entries, and K_other belongs to another version so it is
			// absent.
			assertEquals("running", map.get("K_override"));
			assertEquals("common", map.get("K_common"));
			assertNull(map.get("K_other"));
			assertNull(map.get("F_Job_M"));
		} finally {
			BWObfuscationHelper.setUnitFlag(false);
			reset();
		}
	}
}
