/*
 * When a probed Hawk method constructor returns, ITracer_finishTrace takes the new object from the
 * invocation and register sends it to a monitor. The monitor is chosen by substring matches on the
 * object's class name. A name matching none of the eight checks is logged at debug and otherwise
 * dropped. The start and stack-element callbacks do nothing.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

/**
 * Traces the construction of TIBCO's Hawk method objects and hands each new object to the monitor
 * that reports its method, chosen by the object's class name.
 */
public class HawkMethodTracer extends ASingleInstanceTracerFactoryHC
{
	public HawkMethodTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * The checks use contains, not equals, so any class whose name includes a token is routed, and
	 * the first matching branch wins. For example, com.tibco.pe.hawk.GetMemoryUsageMethod fails
	 * the first six checks and goes to MemoryUsageMonitor.
	 */
	private void register(Object methodObj)
	{
		IAgent agent = getAgent();
		String className = methodObj.getClass().getName();
		TibcoBWUtils.getLogger().debug("HawkMethodTracer: registering " + className);
		if (className.contains("GetExecInfoMethod"))
		{
			ExecInfoMonitor.getInstance(agent).registerMethodObject(methodObj);
		}
		else if (className.contains("GetStatusMethod"))
		{
			StatusMonitor.getInstance(agent).registerMethodObject(methodObj);
		}
		else if (className.contains("GetProcessDefsMethod"))
		{
			ProcessDefsMonitor.getInstance(agent).registerMethodObject(methodObj);
		}
		else if (className.contains("GetActivitiesMethod"))
		{
			// Activities objects go to ProcessDefsMonitor too, but through its separate activities
			// registration.
			ProcessDefsMonitor.getInstance(agent).registerActivitiesMethodObject(methodObj);
		}
		else if (className.contains("GetProcessesMethod"))
		{
			ProcessesMonitor.getInstance(agent).registerMethodObject(methodObj);
		}
		else if (className.contains("GetServiceInfosHAWKMethod"))
		{
			ServiceInfosMonitor.getInstance(agent).registerMethodObject(methodObj);
		}
		else if (className.contains("GetMemoryUsageMethod"))
		{
			MemoryUsageMonitor.getInstance(agent).registerMethodObject(methodObj);
		}
		else if (className.contains("GetProcessStartersMethod"))
		{
			// process starters are reported by HawkMonitor alone
			HawkMonitor.getInstance(agent).registerMethodObject(className, methodObj);
		}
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
	}

	/**
	 * The object is complete once its constructor has returned.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// With no invocation object there is nothing to route, and register would fail on
		// getClass.
		if (data.getInvocationObject() != null)
		{
			register(data.getInvocationObject());
		}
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
