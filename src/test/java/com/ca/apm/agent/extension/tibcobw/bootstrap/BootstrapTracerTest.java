/*
 * Verifies that the tracer on the engine's start method switches the extension on once for the
 * whole JVM. The first start flags the TIBCO environment and ties the process clamp to its
 * property. It also puts the naming behavior, every Hawk monitor, one job monitor and one job pool
 * monitor on the agent's common heartbeat. Because isTibcoEnv must still be false when the test
 * begins, it relies on no earlier engine start in this JVM.
 */
package com.ca.apm.agent.extension.tibcobw.bootstrap;

import static org.junit.Assert.*;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.ca.apm.agent.extension.tibcobw.clamp.TibcoBWProcessClamp;
import com.ca.apm.agent.extension.tibcobw.hawk.ExecInfoMonitor;
import com.ca.apm.agent.extension.tibcobw.hawk.HawkMonitor;
import com.ca.apm.agent.extension.tibcobw.hawk.MemoryUsageMonitor;
import com.ca.apm.agent.extension.tibcobw.hawk.ProcessDefsMonitor;
import com.ca.apm.agent.extension.tibcobw.hawk.ProcessesMonitor;
import com.ca.apm.agent.extension.tibcobw.hawk.ServiceInfosMonitor;
import com.ca.apm.agent.extension.tibcobw.hawk.StatusMonitor;
import com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer.TibcoJobMonitor;
import com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer.TibcoJobPoolMonitor;
import com.ca.apm.agent.extension.tibcobw.naming.BWNameService;
import com.wily.introscope.agent.StandInAgent;
import com.wily.util.heartbeat.ITimestampedRunnable;
import com.wily.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BootstrapTracerTest {

	private static final String CLAMP = "introscope.agent.tibcobw.processes.clamp";

	/**
	 * A new tracer is built on each call, so the later repeat calls show whether the once-only
	 * guard is shared between tracers rather than held by one.
	 */
	private static void engineStarts() {
		new BootstrapTracer(TestAgent.AGENT, new AttributeListing(), null, null)
				.ITracer_startTrace(0, TestAgent.call("com.tibco.pe.core.Engine", "start", null));
	}

	/**
	 * Counts behaviors by type, for the two monitors of which the test holds no instance.
	 */
	private static int count(List<ITimestampedRunnable> behaviors, Class<?> type) {
		int n = 0;
		for (ITimestampedRunnable behavior : behaviors) {
			n += type.isInstance(behavior) ? 1 : 0;
		}
		return n;
	}

	/** Job 1: the engine start marks the environment and puts clamp, namer and monitors on the heartbeat. */
	@Test
	public void engineStartSetsTheExtensionGoingOnce() {
		StandInAgent agent = TestAgent.AGENT;
		TestAgent.setProperty(CLAMP, "7");
		try {
			assertFalse(BootstrapTracer.isTibcoEnv());
			engineStarts();
			assertTrue(BootstrapTracer.isTibcoEnv());
			assertEquals(7, TibcoBWProcessClamp.getProcessClampValue());
			// Copies the heartbeat's behaviors now, so the comparison after the repeat starts is
			// made against this snapshot.
			List<ITimestampedRunnable> behaviors = new ArrayList<ITimestampedRunnable>(agent.IAgent_getCommonHeartbeat().getBehaviors());
			assertNotNull(BWNameService.getTibcoNameBehavior());
			Object[] expected = { BWNameService.getTibcoNameBehavior(), HawkMonitor.getInstance(agent),
					ExecInfoMonitor.getInstance(agent), StatusMonitor.getInstance(agent), ProcessDefsMonitor.getInstance(agent),
					ProcessesMonitor.getInstance(agent), ServiceInfosMonitor.getInstance(agent),
					MemoryUsageMonitor.getInstance(agent) };
			for (Object behavior : expected) {
				assertTrue(behavior.getClass().getSimpleName(), behaviors.contains(behavior));
			}
			assertEquals(1, count(behaviors, TibcoJobMonitor.class));
			assertEquals(1, count(behaviors, TibcoJobPoolMonitor.class));
			// The exact size shows nothing else was registered: the 8 listed behaviors plus the
			// job and job pool monitors make 10.
			assertEquals(expected.length + 2, behaviors.size());

			// later traces, from this or another probe's tracer, change nothing
			engineStarts();
			engineStarts();
			assertEquals(behaviors, agent.IAgent_getCommonHeartbeat().getBehaviors());

			// the clamp took the configured value and follows it; without one it takes the default
			TestAgent.setProperty(CLAMP, null);
			assertEquals(200, TibcoBWProcessClamp.getProcessClampValue());
		} finally {
			// Clears the property even if an assertion fails, so no other test in this JVM sees
			// clamp 7.
			TestAgent.setProperty(CLAMP, null);
		}
	}
}
