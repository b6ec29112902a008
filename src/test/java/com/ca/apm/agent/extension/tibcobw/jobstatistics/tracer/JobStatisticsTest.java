/*
 * Exercises the job watch tracer together with two periodic monitors that report metrics under
 * Tibco|Jobs. Each traced JobCreator.watch call registers a creator with its pool and process
 * name; calling a monitor's execute with a timestamp then reports values read from the registered
 * objects. The creator monitor reports per pool and process, mapping creator state 1, 2 and 0 to
 * Active, Flow-Controlled and Inactive. The pool monitor reports pool counters only while a pool's
 * state is 1. Registrations go through the shared agent, so each test uses its own pool and
 * process names to keep metrics apart.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import static com.ca.apm.agent.extension.tibcobw.TestAgent.AGENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ca.apm.agent.extension.tibcobw.TestAgent;
import com.tibco.pe.core.JobCreator;
import com.tibco.pe.core.JobPool;
import org.junit.Test;

public class JobStatisticsTest {

	/**
	 * The four pool metric names, checked as never reported for a standby pool and as not updated
	 * once a pool leaves the active state.
	 */
	private static final String[] POOL_METRICS = { "Running Jobs in Jobpool", "Thread Count",
			"Job Error Count in Jobpool", "Active Jobs in Jobpool" };

	/** The creator's watch call, as the agent traces it. */
	private static void watch(Object creator, JobPool pool, String process) {
		// The tracer is built with null properties, probe and object; the invocation's parameters
		// supply creator, pool and process name in that order.
		new JobWatchTracer(AGENT, null, null, null).ITracer_startTrace(0,
				TestAgent.call(JobCreator.class.getName(), "watch", creator, pool, process));
	}

	/**
	 * Gives each pool counter a distinct value (3, 8, 1, 2) so every reported metric can be traced
	 * back to its field.
	 */
	private static JobPool pool(String name, int state) {
		JobPool pool = new JobPool(name);
		pool.state = state;
		pool.runningJobCount = 3;
		pool.threadCount = 8;
		pool.errorCount = 1L;
		pool.activeJobCount = 2;
		return pool;
	}

	private static Object jobs(String path) {
		// Returns the value the agent recorded for the metric path under Tibco|Jobs, or null when
		// nothing was recorded.
		return TestAgent.metric("Tibco|Jobs|" + path);
	}

	@Test
	public void jobStatisticsPerPoolAndProcess() {
		JobCreator creator = new JobCreator();
		creator.state = 1;
		creator.jobsRunning = 3;
		creator.completed = 40;
		creator.created = 43;
		creator.jobCreationRate = 120;
		creator.flowLimit = 10;
		watch(creator, new JobPool("JobsPool"), "Processes/Orders.process");
		TibcoJobMonitor monitor = new TibcoJobMonitor(AGENT);
		monitor.ITimestampedRunnable_execute(1L);
		// A metric path is pool name, pipe, process name, then a colon and the metric name.
		String path = "JobsPool|Processes/Orders.process:";
		assertEquals("Active", jobs(path + "Process Starter State"));
		assertEquals(Long.valueOf(3), jobs(path + "Running Jobs"));
		assertEquals(Long.valueOf(40), jobs(path + "Completed Jobs"));
		assertEquals(Long.valueOf(43), jobs(path + "Created Jobs"));
		assertEquals(Long.valueOf(120), jobs(path + "Jobs Created Per Hour"));
		assertEquals(Long.valueOf(10), jobs(path + "Flow Limit"));
		// The next execute reports the changed state, so the monitor reads the creator's fields on
		// each run rather than only at watch time.
		creator.state = 2;
		monitor.ITimestampedRunnable_execute(2L);
		assertEquals("Flow-Controlled", jobs(path + "Process Starter State"));
		creator.state = 0;
		monitor.ITimestampedRunnable_execute(3L);
		assertEquals("Inactive", jobs(path + "Process Starter State"));
	}

	@Test
	public void faultyCreatorSkippedOthersReported() {
		JobPool pool = new JobPool("FaultPool");
		// A plain Object has none of the creator fields; the monitor skips it and still reports
		// the sound creator in the same pool.
		Object faulty = new Object();
		JobCreator sound = new JobCreator();
		sound.created = 5;
		watch(faulty, pool, "Faulty.process");
		watch(sound, pool, "Sound.process");
		// A creator watched with a null pool produces no metric whose name contains NoPool.
		watch(new JobCreator(), null, "NoPool.process");
		new TibcoJobMonitor(AGENT).ITimestampedRunnable_execute(4L);
		assertNull(jobs("FaultPool|Faulty.process:Process Starter State"));
		assertEquals(Long.valueOf(5), jobs("FaultPool|Sound.process:Created Jobs"));
		assertFalse(AGENT.IAgent_getDataAccumulatorFactory().getValues().toString().contains("NoPool"));
	}

	@Test
	public void jobPoolStatisticsOnlyWhileActive() {
		JobPool active = pool("ActivePool", 1);
		JobPool standby = pool("StandbyPool", 2);
		watch(new JobCreator(), active, "A.process");
		watch(new JobCreator(), standby, "B.process");
		TibcoJobPoolMonitor monitor = new TibcoJobPoolMonitor(AGENT);
		monitor.ITimestampedRunnable_execute(5L);
		assertEquals(Long.valueOf(3), jobs("ActivePool:Running Jobs in Jobpool"));
		assertEquals(Long.valueOf(8), jobs("ActivePool:Thread Count"));
		assertEquals(Long.valueOf(1), jobs("ActivePool:Job Error Count in Jobpool"));
		assertEquals(Long.valueOf(2), jobs("ActivePool:Active Jobs in Jobpool"));
		// After state 0 and every counter set to 9, no pool metric reads 9, showing that counters
		// of an inactive pool are not reported.
		active.state = 0;
		active.runningJobCount = 9;
		active.threadCount = 9;
		active.errorCount = 9L;
		active.activeJobCount = 9;
		monitor.ITimestampedRunnable_execute(6L);
		for (String metric : POOL_METRICS) {
			assertNull(jobs("StandbyPool:" + metric));
			assertFalse(Long.valueOf(9).equals(jobs("ActivePool:" + metric)));
		}
	}
}
