/*
 * Each time a job creator's watch call is traced, ITracer_startTrace registers the whole
 * invocation and then parameter 0, as the job pool, with the single collector from getInstance.
 * The finish and stack-element callbacks do nothing.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

/**
 * Traces a job creator's watch call (JobPool as parameter 0, process name as parameter 1) and
 * registers the creator and its job pool with the JobWatchCollector, whose sets the job and job
 * pool monitors report.
 */
public class JobWatchTracer extends ASingleInstanceTracerFactoryHC
{
	public JobWatchTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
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
		// The invocation is registered before the pool. Parameter 0 goes to registerJobPool as a
		// plain object, with no type check here; in AgentExample's watch call it is the OrderPool
		// JobPool, and the creator is the target.
		JobWatchCollector.getInstance().register(data);
		JobWatchCollector.getInstance().registerJobPool(data.getInvocationParameterAsObject(0));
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
