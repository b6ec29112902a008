/*
 * A probe on the engine start calls ITracer_startTrace, which runs start under the class lock. On
 * the first call it sets the static flag, initializes the process clamp, the name service and
 * seven Hawk monitors, then adds nine heartbeat behaviors: those seven, plus a job monitor and a
 * job-pool monitor. Every other tracer callback is empty, and the factory never reports itself
 * shut off. The flag is static, so one bootstrap serves every instance of this tracer in the class
 * loader.
 */
package com.ca.apm.agent.extension.tibcobw.bootstrap;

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
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.heartbeat.ITimestampedRunnable;
import com.wily.util.properties.AttributeListing;

/**
 * Traces the start of the TIBCO engine. The first trace marks the TIBCO environment and sets the
 * extension going: the process clamp, the agent namer, and the Hawk, job and job-pool monitors on
 * the agent's common heartbeat. Later traces change nothing.
 */
public class BootstrapTracer extends ASingleInstanceTracerFactoryHC
{
	/**
	 * Once set to true, nothing in this class resets it.
	 */
	private static boolean tibcoEnv = false;

	public BootstrapTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Returns true from the first traced engine start onward.
	 */
	public static boolean isTibcoEnv()
	{
		return tibcoEnv;
	}

	/**
	 * Synchronized so that two engine-start traces on different threads cannot both pass the
	 * check. The flag is set before any init, so a nested call on the same thread returns at once
	 * and does not register everything twice.
	 */
	private static synchronized void start(IAgent agent)
	{
		if (tibcoEnv)
		{
			return;
		}
		tibcoEnv = true;
		TibcoBWProcessClamp.init(agent);
		BWNameService.start(agent);
		// Each monitor's init runs before any monitor is added to the heartbeat, so no tick can
		// reach a monitor that has not been initialized.
		HawkMonitor.getInstance(agent).init();
		ExecInfoMonitor.getInstance(agent).init();
		StatusMonitor.getInstance(agent).init();
		ProcessDefsMonitor.getInstance(agent).init();
		ProcessesMonitor.getInstance(agent).init();
		ServiceInfosMonitor.getInstance(agent).init();
		MemoryUsageMonitor.getInstance(agent).init();
		// Nine behaviors: seven Hawk monitors plus two job monitors. The two job monitors are
		// created here without an init call.
		ITimestampedRunnable[] behaviors = new ITimestampedRunnable[] { HawkMonitor.getInstance(agent),
				ExecInfoMonitor.getInstance(agent), StatusMonitor.getInstance(agent), ProcessDefsMonitor.getInstance(agent),
				ProcessesMonitor.getInstance(agent), ServiceInfosMonitor.getInstance(agent),
				MemoryUsageMonitor.getInstance(agent), new TibcoJobMonitor(agent), new TibcoJobPoolMonitor(agent) };
		for (int i = 0; i < behaviors.length; i++)
		{
			agent.IAgent_getCommonHeartbeat().addBehavior(behaviors[i]);
		}
		TibcoBWUtils.getLogger().info("BootstrapTracer: TIBCO BusinessWorks environment started");
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement)
	{
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{
	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// The work is done on start, not finish, so the monitors are in place even if the traced
		// start throws or does not return. The invocation data is not used.
		start(getAgent());
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
