/*
 * Tests the agent namer, which BWNameService places on the agent's common heartbeat. It names the
 * agent from the engine's static properties and removes itself from the heartbeat on the tick
 * after a name is found. The name is tibco.domain joined to name, with tibco.deployment used when
 * name is missing. An underscore is placed only between two present parts. Each test saves
 * Engine.props and restores it in finally, since the properties are static and shared.
 */
package com.ca.apm.agent.extension.tibcobw.naming;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.pe.core.Engine;
import com.tibco.pe.core.EngineProperties;
import com.wily.util.heartbeat.Heartbeat;

import org.junit.Test;

public class BWAgentNamerTest {

	private static EngineProperties props(String domain, String name, String deployment) {
		EngineProperties props = new EngineProperties();
		props.setString("tibco.domain", domain);
		props.setString("name", name);
		props.setString("tibco.deployment", deployment);
		return props;
	}

	/** Job 28: the namer on the heartbeat names the agent from the engine, then leaves the heartbeat. */
	@Test
	public void namesTheAgentFromTheEngineThenLeavesTheHeartbeat() throws Exception {
		EngineProperties saved = Engine.props;
		Heartbeat heartbeat = TestAgent.AGENT.IAgent_getCommonHeartbeat();
		try {
			Engine.props = null;
			BWNameService.start(TestAgent.AGENT);
			// Starting the service a second time must still leave exactly one behavior on the
			// heartbeat.
			BWNameService.start(TestAgent.AGENT);
			BWAgentNamer namer = BWNameService.getTibcoNameBehavior();
			assertEquals(1, heartbeat.getBehaviors().size());
			assertSame(namer, heartbeat.getBehaviors().get(0));

			// With no engine properties the tick yields an empty name, and the namer stays on the
			// heartbeat to try again.
			heartbeat.tick(1L);
			assertEquals("", namer.IAppserverEnvironmentInfoCallback_getAgentName());
			assertTrue(heartbeat.getBehaviors().contains(namer));

			Engine.props = props("OrderDomain", "OrderEngine", "OrderDeployment");
			// This tick sets the name, but the namer is only removed on the following tick.
			heartbeat.tick(2L);
			assertEquals("OrderDomain_OrderEngine", namer.IAppserverEnvironmentInfoCallback_getAgentName());
			assertTrue(heartbeat.getBehaviors().contains(namer));

			heartbeat.tick(3L);
			assertFalse(heartbeat.getBehaviors().contains(namer));
			// Removal from the heartbeat keeps the name already computed.
			assertEquals("OrderDomain_OrderEngine", namer.IAppserverEnvironmentInfoCallback_getAgentName());
		} finally {
			Engine.props = saved;
		}
	}

	private static String nameFrom(String domain, String name, String deployment) throws Exception {
		Engine.props = props(domain, name, deployment);
		// A fresh namer run once directly, without the heartbeat, so only the naming rule is under
		// test.
		BWAgentNamer namer = new BWAgentNamer(TestAgent.AGENT);
		namer.ITimestampedRunnable_execute(1L);
		return namer.IAppserverEnvironmentInfoCallback_getAgentName();
	}

	@Test
	public void deploymentStandsInForAMissingNameWithoutStraySeparators() throws Exception {
		EngineProperties saved = Engine.props;
		try {
			// Traced cases: a missing name takes the deployment (Dom_Dep); with only a domain
			// there is no trailing underscore; with no domain the name alone is used and the
			// deployment ignored.
			assertEquals("Dom_Dep", nameFrom("Dom", null, "Dep"));
			assertEquals("Dom", nameFrom("Dom", null, null));
			assertEquals("Eng", nameFrom(null, "Eng", "Dep"));
			assertEquals("Dep", nameFrom(null, null, "Dep"));
		} finally {
			Engine.props = saved;
		}
	}
}
