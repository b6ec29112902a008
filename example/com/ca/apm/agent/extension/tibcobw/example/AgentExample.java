/*
 * Runs the extension once in a single JVM with no live engine, in the order the agent would drive
 * it. It sets two engine properties, traces an engine start so the bootstrap puts the monitors and
 * namer on the common heartbeat, and reports four constructed Hawk method objects to the Hawk
 * tracer. It then registers a job creator and its pool and ticks the heartbeat. Bootstrap must
 * come first, because only behaviors already on the heartbeat run on a tick.
 */
package com.ca.apm.agent.extension.tibcobw.example;

import com.ca.apm.agent.extension.tibcobw.bootstrap.BootstrapTracer;
import com.ca.apm.agent.extension.tibcobw.hawk.HawkMethodTracer;
import com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer.JobWatchTracer;
import com.ca.apm.agent.extension.tibcobw.naming.BWNameService;
import com.ca.apm.agent.extension.tibcobw.processes.nameformatter.ProcessNameFormatter;
import com.tibco.pe.core.Engine;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.JobCreator;
import com.tibco.pe.core.JobPool;
import com.tibco.pe.core.Workflow;
import com.tibco.pe.hawk.EngineMicroAgent;
import com.tibco.pe.hawk.GetExecInfoMethod;
import com.tibco.pe.hawk.GetMemoryUsageMethod;
import com.tibco.pe.hawk.GetProcessStartersMethod;
import com.tibco.pe.hawk.GetStatusMethod;
import com.tibco.pe.hawk.HawkMethod;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

import java.util.Map;

/**
 * Plays the agent's part on the stand-ins in stubs/: starts the extension on an engine, lets it see
 * a few Hawk method objects and a job creator, ticks the common heartbeat, and prints the agent
 * name and every metric reported.
 */
public class AgentExample {

	/**
	 * Builds the invocation a probe would pass, with the class and method name as the probe
	 * identity and a fixed "()V" descriptor whatever the parameters. The target is the invocation
	 * object and the varargs are the invocation parameters, in order.
	 */
	private static InvocationData call(String className, String method, Object target, Object... parameters) {
		return new InvocationData(new ProbeIdentification(className, method, "()V"), target, parameters);
	}

	/**
	 * Reports a returned constructor ("<init>") through finishTrace, the only callback where
	 * HawkMethodTracer registers anything. The object's own class name, such as
	 * com.tibco.pe.hawk.GetStatusMethod, picks the monitor.
	 */
	private static void constructed(HawkMethodTracer tracer, HawkMethod method) {
		tracer.ITracer_finishTrace(0, call(method.getClass().getName(), "<init>", method));
	}

	public static void main(String[] args) throws Exception {
		StandInAgent agent = StandInAgent.install();
		// Both engine properties are set before any tracer runs, so whatever reads them during
		// bootstrap or a tick already finds them.
		Engine.props.setString("tibco.domain", "ExampleDomain");
		Engine.props.setString("name", "OrderEngine");

		// the engine starts
		new BootstrapTracer(agent, null, null, null).ITracer_startTrace(0, call("com.tibco.pe.core.Engine", "start", null));

		// the engine builds its Hawk methods
		JobPool pool = new JobPool("OrderPool");
		pool.state = 1;
		pool.runningJobCount = 3;
		pool.threadCount = 8;
		pool.activeJobCount = 2;
		pool.errorCount = 1L;
		HawkMethodTracer hawkTracer = new HawkMethodTracer(agent, null, null, null);
		// The exec-info method wraps an EngineMicroAgent over the same pool that the job watch
		// registers later.
		GetExecInfoMethod execInfo = new GetExecInfoMethod(new EngineMicroAgent(pool));
		execInfo.addResult("Status", "ACTIVE");
		// Threads is copied from pool.threadCount, so this result and the pool both read 8.
		execInfo.addResult("Threads", Integer.valueOf(pool.threadCount));
		constructed(hawkTracer, execInfo);
		GetStatusMethod status = new GetStatusMethod();
		status.addResult("ProcessId", "OrderEngine");
		status.addResult("Uptime", Long.valueOf(3600000L));
		status.addResult("Total Errors", Integer.valueOf(4));
		constructed(hawkTracer, status);
		GetMemoryUsageMethod memory = new GetMemoryUsageMethod();
		// The only results that are not fixed: both come from the running JVM and change from run
		// to run.
		memory.addResult("TotalBytes", Long.valueOf(Runtime.getRuntime().totalMemory()));
		memory.addResult("FreeBytes", Long.valueOf(Runtime.getRuntime().freeMemory()));
		constructed(hawkTracer, memory);
		// This class name is the one route in HawkMethodTracer.register that hands HawkMonitor the
		// class name along with the object.
		GetProcessStartersMethod starters = new GetProcessStartersMethod();
		starters.addResult("ProcessDef", "Processes/Orders.process");
		starters.addResult("Status", "ACTIVE");
		constructed(hawkTracer, starters);

		// a job creator starts watching its jobs
		JobCreator creator = new JobCreator();
		creator.state = 1;
		creator.jobsRunning = 3;
		creator.completed = 40;
		// The counts agree with each other: 43 created = 40 completed + 3 running.
		creator.created = 43;
		creator.jobCreationRate = 120;
		creator.flowLimit = 10;
		// The creator is the target, and the parameters follow the watch signature JobWatchTracer
		// expects: the JobPool at index 0, then the process name.
		new JobWatchTracer(agent, null, null, null).ITracer_startTrace(0,
				call(JobCreator.class.getName(), "watch", creator, pool, "Processes/Orders.process"));

		// two heartbeats: the first names the agent and reports, the second lets the namer leave
		agent.IAgent_getCommonHeartbeat().tick(System.currentTimeMillis());
		agent.IAgent_getCommonHeartbeat().tick(System.currentTimeMillis());

		// A JobDispatcher.execute invocation whose only parameter is a Job for the Orders
		// workflow. The formatter fills the {processname} placeholder of the template from this
		// invocation.
		String metric = new ProcessNameFormatter(agent).INameFormatter_format("Tibco|Processes|{processname}",
				call("com.tibco.pe.core.JobDispatcher", "execute", null, new Job(new Workflow("Processes/Orders.process"))));

		// Not null here: the bootstrap above called BWNameService.start, which stores the namer
		// before adding it to the heartbeat.
		System.out.println("Agent name: " + BWNameService.getTibcoNameBehavior().IAppserverEnvironmentInfoCallback_getAgentName());
		System.out.println("Process metric name: " + metric);
		System.out.println("Metrics reported:");
		// Prints every value held by the agent's accumulator factory, in that map's iteration
		// order.
		for (Map.Entry<String, Object> reported : agent.IAgent_getDataAccumulatorFactory().getValues().entrySet()) {
			System.out.println("  " + reported.getKey() + " = " + reported.getValue());
		}
	}
}
