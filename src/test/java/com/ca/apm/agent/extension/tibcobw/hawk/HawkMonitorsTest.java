/*
 * Tests the Hawk monitors, which poll Hawk method objects and report their results as metrics
 * under "Tibco|Hawk Metrics". A method object reaches a monitor in one of two ways: the
 * HawkMethodTracer's finish on its constructor, or a direct call to registerMethodObject. A
 * monitor's ITimestampedRunnable_execute then reads the results and writes them to its agent's
 * data accumulator. Results come as name/value pairs in fixed-size blocks, one block per starter,
 * process definition, job or service, and a name field in each block becomes the path segment. The
 * shared agent and monitor instances keep their state across tests. For that reason, each test
 * uses names of its own, or a separate agent and monitor, so earlier results cannot satisfy its
 * assertions.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import static com.ca.apm.agent.extension.tibcobw.TestAgent.AGENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.pe.core.JobPool;
import com.tibco.pe.hawk.EngineMicroAgent;
import com.tibco.pe.hawk.GetActivitiesMethod;
import com.tibco.pe.hawk.GetExecInfoMethod;
import com.tibco.pe.hawk.GetMemoryUsageMethod;
import com.tibco.pe.hawk.GetProcessDefsMethod;
import com.tibco.pe.hawk.GetProcessStartersMethod;
import com.tibco.pe.hawk.GetProcessesMethod;
import com.tibco.pe.hawk.GetServiceInfosHAWKMethod;
import com.tibco.pe.hawk.GetStatusMethod;
import com.tibco.pe.hawk.HawkMethod;
import com.wily.introscope.agent.StandInAgent;
import org.junit.Test;

public class HawkMonitorsTest {

	private static final String ACTIVITIES = "com.ca.apm.agent.extension.tibcobw.hawkmonitor.activities";

	/** The agent traces the method object's construction, which hands it to its monitor. */
	private static <T> T constructed(T method) {
		// The tracer gets the object as the target of a "<init>" call.
		new HawkMethodTracer(AGENT, null, null, null).ITracer_finishTrace(0,
				TestAgent.call(method.getClass().getName(), "<init>", method));
		return method;
	}

	/** Adds the name/value pairs as results, in order. */
	private static <T extends HawkMethod> T with(T method, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			method.addResult((String) pairs[i], pairs[i + 1]);
		}
		return method;
	}

	/** Adds a block of size results: the pairs first, then fillers "F<index>" = index. */
	private static void block(HawkMethod method, int size, Object... pairs) {
		with(method, pairs);
		for (int i = pairs.length / 2; i < size; i++) {
			method.addResult("F" + i, Integer.valueOf(i));
		}
	}

	private static Object hawk(String path) {
		return TestAgent.metric("Tibco|Hawk Metrics|" + path);
	}

	/** A metric reported to an agent of the test's own. */
	private static Object hawk(StandInAgent agent, String path) {
		return agent.IAgent_getDataAccumulatorFactory().getValue("Tibco|Hawk Metrics|" + path);
	}

	/**
	 * A "|null" segment anywhere in the shared agent's paths would mean a null name had become
	 * part of a path.
	 */
	private static void assertNoNullName() {
		for (String path : AGENT.IAgent_getDataAccumulatorFactory().getValues().keySet()) {
			assertFalse(path, path.contains("|null"));
		}
	}

	@Test
	public void processStartersPerProcess() {
		GetProcessStartersMethod starters = new GetProcessStartersMethod();
		// Six starter blocks; C to F carry only their ProcessDef pair.
		block(starters, 11, "ProcessDef", "Starters/A.process", "Status", "ACTIVE");
		block(starters, 11, "ProcessDef", "Starters/B.process", "Status", "READY");
		for (String name : new String[] { "C", "D", "E", "F" }) {
			block(starters, 11, "ProcessDef", "Starters/" + name + ".process");
		}
		constructed(starters);
		HawkMonitor.getInstance(AGENT).ITimestampedRunnable_execute(1L);
		assertEquals("ACTIVE", hawk("ProcessStarters|Starters/A.process:Status"));
		// Starter values come out as strings, such as the filler F10 reported as "10".
		assertEquals("10", hawk("ProcessStarters|Starters/A.process:F10"));
		assertEquals("READY", hawk("ProcessStarters|Starters/B.process:Status"));
		assertEquals("Starters/B.process", hawk("ProcessStarters|Starters/B.process:ProcessDef"));
		// E and F, the fifth and sixth blocks, still get their own paths.
		assertEquals("Starters/E.process", hawk("ProcessStarters|Starters/E.process:ProcessDef"));
		assertEquals("Starters/F.process", hawk("ProcessStarters|Starters/F.process:ProcessDef"));
	}

	@Test
	public void hawkMonitorProcessDefsPastTheFourthPerProcess() {
		StandInAgent agent = new StandInAgent();
		// A separate agent and monitor, registered with the class name, keep the shared monitor's
		// registrations out of this poll.
		HawkMonitor monitor = new HawkMonitor(agent);
		GetProcessDefsMethod defs = new GetProcessDefsMethod();
		for (String name : new String[] { "A", "B", "C", "D", "E" }) {
			block(defs, 21, "Name", "Defs/" + name + ".process", "Created", name);
		}
		monitor.registerMethodObject(defs.getClass().getName(), defs);
		monitor.ITimestampedRunnable_execute(2L);
		// D and E are the fourth and fifth blocks, and both are reported under their own names.
		assertEquals("D", hawk(agent, "ProcessDefs|Defs/D.process:Created"));
		assertEquals("E", hawk(agent, "ProcessDefs|Defs/E.process:Created"));
	}

	/** A null value where a block's name stands does not end the poll: the later blocks are still reported. */
	@Test
	public void nullBlockNamesLeaveTheRestReported() {
		StandInAgent agent = new StandInAgent();
		GetProcessesMethod processes = new GetProcessesMethod();
		// The first process block, the first service block and the status each have a null name
		// field. The later process and service blocks are still reported.
		block(processes, 11, "Id", 101, "Name", null);
		block(processes, 11, "Id", 102, "Name", "Job-102", "Status", "Waiting");
		ProcessesMonitor jobs = new ProcessesMonitor(agent);
		jobs.registerMethodObject(processes);
		jobs.ITimestampedRunnable_execute(11L);
		GetServiceInfosHAWKMethod services = new GetServiceInfosHAWKMethod();
		block(services, 9, "Service", null);
		block(services, 9, "Service", "StockService", "Operations", 2);
		ServiceInfosMonitor infos = new ServiceInfosMonitor(agent);
		infos.registerMethodObject(services);
		infos.ITimestampedRunnable_execute(11L);
		StatusMonitor status = new StatusMonitor(agent);
		status.registerMethodObject(with(new GetStatusMethod(), "ProcessId", null, "Uptime", 60L));
		status.ITimestampedRunnable_execute(11L);
		assertEquals("Waiting", hawk(agent, "Processes|Job-102:Status"));
		assertEquals("2", hawk(agent, "ServicesInfo|StockService:Operations"));
		// A status with a null ProcessId is reported under the segment "null"; that happens here
		// on the test's own agent, not the shared one that assertNoNullName checks.
		assertEquals(Long.valueOf(60), hawk(agent, "Status|null:Uptime"));
	}

	@Test
	public void execInfoPerJobPool() {
		// Exec info is named after the job pool of its engine micro agent.
		constructed(with(new GetExecInfoMethod(new EngineMicroAgent(new JobPool("ExecPool"))),
				"Status", "ACTIVE|1:2", "Threads", 8, "Uptime", null, "Version", "5.x", "MaxThreads", 16L));
		ExecInfoMonitor.getInstance(AGENT).ITimestampedRunnable_execute(3L);
		// Running the general monitor as well shows that it adds no plain "ExecInfo" path.
		HawkMonitor.getInstance(AGENT).ITimestampedRunnable_execute(3L);
		// A ":" inside a value becomes "_" while "|" stays. Integer and Long values come out as
		// Long, a null Uptime as 0, and the Version string is not reported.
		assertEquals("ACTIVE|1_2", hawk("ExecInfo|ExecPool:Status"));
		assertEquals(Long.valueOf(8), hawk("ExecInfo|ExecPool:Threads"));
		assertEquals(Long.valueOf(0), hawk("ExecInfo|ExecPool:Uptime"));
		assertNull(hawk("ExecInfo|ExecPool:Version"));
		assertEquals(Long.valueOf(16), hawk("ExecInfo|ExecPool:MaxThreads"));
		// only the ExecInfo monitor reports it
		assertNull(hawk("ExecInfo:Status"));
	}

	@Test
	public void execInfoFaultyObjectSkippedOthersPolled() {
		// A method with no micro agent is skipped, and leaves no "|null" path, while the other
		// pool is still reported.
		constructed(with(new GetExecInfoMethod(null), "Status", "NO AGENT"));
		constructed(with(new GetExecInfoMethod(new EngineMicroAgent(new JobPool("SoundPool"))), "Status", "ACTIVE"));
		ExecInfoMonitor.getInstance(AGENT).ITimestampedRunnable_execute(4L);
		assertEquals("ACTIVE", hawk("ExecInfo|SoundPool:Status"));
		assertNoNullName();
	}

	@Test
	public void statusPerProcess() {
		// Numbers come out as Long, a null as 0 and strings as they are. Each status is reported
		// under its own ProcessId.
		constructed(with(new GetStatusMethod(), "ProcessId", "StatusEngA", "Uptime", 3600000L, "New Errors", null,
				"Total Errors", 4, "Host", "h1"));
		constructed(with(new GetStatusMethod(), "ProcessId", "StatusEngB", "Uptime", 60L));
		StatusMonitor.getInstance(AGENT).ITimestampedRunnable_execute(5L);
		assertEquals(Long.valueOf(3600000L), hawk("Status|StatusEngA:Uptime"));
		assertEquals(Long.valueOf(0), hawk("Status|StatusEngA:New Errors"));
		assertEquals(Long.valueOf(4), hawk("Status|StatusEngA:Total Errors"));
		assertEquals("h1", hawk("Status|StatusEngA:Host"));
		assertEquals(Long.valueOf(60), hawk("Status|StatusEngB:Uptime"));
		assertNoNullName();
	}

	@Test
	public void processDefsWithActivitiesOnlyWhenSwitchedOn() {
		GetProcessDefsMethod defs = new GetProcessDefsMethod();
		block(defs, 21, "Name", "Defs/A.process", "Starter", "Timer", "Created", 3);
		block(defs, 21, "Name", "Defs/B.process", "Starter", "JMS Queue Receiver", "Created", 5);
		constructed(defs);
		GetActivitiesMethod activities = new GetActivitiesMethod();
		for (String activity : new String[] { "Log", "Assign" }) {
			// Activity results are keyed by the definition name and come in rows of 18 pairs, one
			// row per activity: Row, Name, ActivityClass and ErrorCount, then fillers F4 to F17 (4
			// + 14 = 18).
			activities.addResult("Defs/A.process", "Row", 0);
			activities.addResult("Defs/A.process", "Name", activity);
			activities.addResult("Defs/A.process", "ActivityClass", "bw." + activity);
			activities.addResult("Defs/A.process", "ErrorCount", null);
			for (int i = 4; i < 18; i++) {
				activities.addResult("Defs/A.process", "F" + i, i);
			}
		}
		constructed(activities);
		ProcessDefsMonitor monitor = ProcessDefsMonitor.getInstance(AGENT);
		monitor.ITimestampedRunnable_execute(6L);
		assertEquals("Timer", hawk("ProcessDefs|Defs/A.process:Starter"));
		assertEquals(Long.valueOf(3), hawk("ProcessDefs|Defs/A.process:Created"));
		// Unlike starters, definition values come out as Long, such as the filler F20 reported as
		// 20.
		assertEquals(Long.valueOf(20), hawk("ProcessDefs|Defs/A.process:F20"));
		assertEquals("JMS Queue Receiver", hawk("ProcessDefs|Defs/B.process:Starter"));
		assertEquals(Long.valueOf(5), hawk("ProcessDefs|Defs/B.process:Created"));
		// Activities are not reported while the activities property is off.
		assertNull(hawk("ProcessDefs|Defs/A.process|Log:Name"));
		TestAgent.setProperty(ACTIVITIES, "true");
		try {
			monitor.ITimestampedRunnable_execute(7L);
		} finally {
			// Sets the property back to "false" even if the poll fails, so later polls skip
			// activities.
			TestAgent.setProperty(ACTIVITIES, "false");
		}
		assertEquals("Log", hawk("ProcessDefs|Defs/A.process|Log:Name"));
		assertEquals("bw.Log", hawk("ProcessDefs|Defs/A.process|Log:ActivityClass"));
		assertEquals(Long.valueOf(17), hawk("ProcessDefs|Defs/A.process|Log:F17"));
		// Activity paths use the activity name. A null ErrorCount becomes 0, numbers come out as
		// Long, and Row is not reported.
		assertEquals(Long.valueOf(0), hawk("ProcessDefs|Defs/A.process|Log:ErrorCount"));
		assertEquals("bw.Assign", hawk("ProcessDefs|Defs/A.process|Assign:ActivityClass"));
		assertNull(hawk("ProcessDefs|Defs/A.process|Log:Row"));
		assertNull(hawk("ProcessDefs|Defs/A.process|Assign:Row"));
		assertNoNullName();
	}

	@Test
	public void processesPerJob() {
		GetProcessesMethod processes = new GetProcessesMethod();
		block(processes, 11, "Id", 101, "Name", "Job-101", "Status", "Running", "Duration", 250L);
		block(processes, 11, "Id", 102, "Name", "Job-102", "Status", "Waiting");
		constructed(processes);
		ProcessesMonitor.getInstance(AGENT).ITimestampedRunnable_execute(8L);
		assertEquals("Running", hawk("Processes|Job-101:Status"));
		// Process values come out as strings, and Id is not reported as a metric.
		assertEquals("250", hawk("Processes|Job-101:Duration"));
		assertEquals("10", hawk("Processes|Job-101:F10"));
		assertEquals("Waiting", hawk("Processes|Job-102:Status"));
		assertNull(hawk("Processes|Job-101:Id"));
		assertNull(hawk("Processes|Job-102:Id"));
		assertNoNullName();
	}

	@Test
	public void serviceInfosPerService() {
		GetServiceInfosHAWKMethod services = new GetServiceInfosHAWKMethod();
		block(services, 9, "Service", "OrderService", "bindingName", "SOAP-HTTP", "Operations", 3);
		block(services, 9, "Service", "StockService", "BINDINGNAME", "SOAP-JMS");
		constructed(services);
		ServiceInfosMonitor.getInstance(AGENT).ITimestampedRunnable_execute(9L);
		// The binding name key, in any letter case, is reported as "BindingName"; the original
		// spelling gets no metric.
		assertEquals("SOAP-HTTP", hawk("ServicesInfo|OrderService:BindingName"));
		assertEquals("3", hawk("ServicesInfo|OrderService:Operations"));
		assertEquals("8", hawk("ServicesInfo|OrderService:F8"));
		assertEquals("SOAP-JMS", hawk("ServicesInfo|StockService:BindingName"));
		assertNull(hawk("ServicesInfo|OrderService:bindingName"));
		assertNoNullName();
	}

	@Test
	public void memoryUsageAsNumbers() {
		// Memory usage has no per-name blocks, so its metrics sit directly under "MemoryUsage".
		constructed(with(new GetMemoryUsageMethod(), "TotalBytes", 2048L, "FreeBytes", null, "UsedBytes", 1024));
		MemoryUsageMonitor.getInstance(AGENT).ITimestampedRunnable_execute(10L);
		HawkMonitor.getInstance(AGENT).ITimestampedRunnable_execute(10L);
		// The values come out as Long, with the null FreeBytes reported as 0.
		assertEquals(Long.valueOf(2048), hawk("MemoryUsage:TotalBytes"));
		assertEquals(Long.valueOf(0), hawk("MemoryUsage:FreeBytes"));
		assertEquals(Long.valueOf(1024), hawk("MemoryUsage:UsedBytes"));
	}
}
