package com.ca.apm.agent.extension.tibcobw.processes.nameformatter;

import com.ca.apm.agent.extension.tibcobw.clamp.TibcoBWProcessClamp;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWException;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

public class ProcessNameFormatterHC implements INameFormatter
{

	/**
	 * Used as the source label of every TibcoBWException raised here; it is the same label as in
	 * ProcessNameFormatter.
	 */
	private static final String FORMATTER_NAME="ProcessNameFormatter";
	/**
	 * The constructor.
	 * 
	 * @param agent
	 *            The IAgent reference.
	 */
	public ProcessNameFormatterHC(IAgent agent)
	{

	}
	
	/**
	 * Do the naming of process as per following logic in order
	 * 1. check if we already have a processname from previous probe assigned to data
	 * 2. if 1 is not true, resolve it through getProcessName
	 *
	 * @param data InvocationData
	 * @return processName if found else "UnknownProcessName"
	 */
	private String doProcessNaming(InvocationData data)
	{
		String processName = null;

		// A name cached under this key by an earlier probe on the same invocation skips the
		// reflective lookup; a cached "UnknownProcessName" is resolved again.
		processName = (String) data.get("com.ca.apm.agent.extension.tibcobw.ProcessNameKey");
		if(processName == null || processName.equals("UnknownProcessName"))
		{
			processName = getProcessName(data);
			// A failed lookup is not cached, so later calls on the same data try again.
			if(processName==null)
				return "UnknownProcessName";

		}
		// The name is made resource safe before it is stored, so a reused cached value is
		// processed here once more.
		processName = TibcoBWUtils.formatToBeResourceSafe(processName);
			TibcoBWUtils.getLogger().debug("Found ProcessName: "+ processName);
		
		// Shares the resolved name with later probes and formatters that use this InvocationData.
		data.put("com.ca.apm.agent.extension.tibcobw.ProcessNameKey",processName);
		return processName;
	}


	/**
	 * Resolves the workflow name from the probed job or task.
	 * @param data
	 * @return the workflow name, or null if it could not be resolved
	 */
	public String getProcessName(InvocationData data) 
	{
		String name=null; 
		Object job=null;
		Object task=null;
		Object workflow=null;
		String probedMethodName=null;
		if (data!=null)
		{		
			probedMethodName=data.getProbeInformation().getProbeIdentification().getProbeMethodName();
			try
			{
				// For addException the job is the probed object; for any other method it is the
				// first invocation argument.
				if (probedMethodName.equalsIgnoreCase("addException"))
				{
					job = data.getInvocationObject();
				}
				else
				{
					job= data.getInvocationParameterAsObject(0);
				}
				

				// eval and handleError are probed on a task, so the workflow is read from the task
				// instead of the job.
				if (probedMethodName.equalsIgnoreCase("eval")||probedMethodName.equalsIgnoreCase("handleError"))
				{
					task =data.getInvocationObject();
					workflow = getTaskWorkFlow(task);
				}
				else
				{
					workflow=getWorkFlow (job);
				}
				// Any reflection failure in the chain leaves name null, and the caller turns that
				// into "UnknownProcessName".
				name=getWorkFlowName(workflow);
			}
			catch (TibcoBWException e)
			{
				// Only debug logging is done; the caller sees only a null name.
				TibcoBWUtils.getLogger().debug(e.getMessage(), e);
			}
			
			
		}
			
		return name;
	}

	/**
	 * Returns Task WorkFlow
	 * @param task
	 * @return
	 * @throws TibcoBWException
	 */
	private Object getTaskWorkFlow(Object task)  throws TibcoBWException 
	{
	  Object workflow =null;
		try{
			// Any reflection error is wrapped, so getProcessName handles all failures in a single
			// catch.
			workflow= TibcoReflectionUtils.getMTaskGetWorkflow(task).invoke(task, TibcoConstants.EMPTY_OBJECT_ARRAY);
		}
		catch (Exception e)
		{
			
			throw new TibcoBWException(FORMATTER_NAME,e.getMessage(), e);
		}

		return workflow;
	}
	
	/**
	 * Returns  KMJob workflow
	 * @param job
	 * @return
	 * @throws TibcoBWException
	 */
	private Object getWorkFlow(Object job) throws TibcoBWException
	{

		Object workflow = null;
		
		try
		{	
			workflow = TibcoReflectionUtils.getMJobGetWorkflow(job).invoke(job, TibcoConstants.EMPTY_OBJECT_ARRAY);
		}
		catch (Exception e)
		{
			throw new TibcoBWException(FORMATTER_NAME,e.getMessage(), e);
		}
		return workflow;

	}

	/**
	 * returns  workflow Name
	 * @param workflow
	 * @return
	 * @throws TibcoBWException
	 */
	private String getWorkFlowName(Object workflow)throws TibcoBWException
	{
		String name=null;			
			try
			{
				name= (String)TibcoReflectionUtils.getMworkflowGetName(workflow).invoke(workflow, TibcoConstants.EMPTY_OBJECT_ARRAY);

			}
			catch (Exception e)
			{				
				throw new TibcoBWException(FORMATTER_NAME,e.getMessage(), e);
			}

			return name;		
	}


	/**
	 * Implementation of <cod> INameFormatter </cod> interface.
	 * 
	 */
	@Override
	public String INameFormatter_format(String name, InvocationData data)
	{
		String processName = null;
		// Without the token, the name is returned as is: there is no lookup and no clamp check.
		if (name.indexOf("{processname}", 0) >= 0)
		{
			processName = doProcessNaming(data);
			// The clamp check sees the fully substituted name.
			name = StringUtils.replace(name, "{processname}", processName);
			//Clamp Validation Process name
			name=TibcoBWProcessClamp.buildProcessMetricClampValidation(name, data);
			return name;
		}
		else
			return name;
	}
}
