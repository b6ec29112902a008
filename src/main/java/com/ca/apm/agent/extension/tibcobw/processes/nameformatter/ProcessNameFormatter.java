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

/**
 * 
 * Responsible for returning Tibco Business Works Processname <br>
 *
 */
public class ProcessNameFormatter implements INameFormatter
{

	/**
	 * Used as the source label of every TibcoBWException raised by this formatter.
	 */
	private static final String FORMATTER_NAME="ProcessNameFormatter";
	/**
	 * The constructor.
	 * 
	 * @param agent
	 *            The IAgent reference.
	 */
	public ProcessNameFormatter(IAgent agent)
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
		// reflective lookup; a cached "UnknownProcessName" is looked up again.
		processName = (String) data.get("com.ca.apm.agent.extension.tibcobw.ProcessNameKey");
		if(processName == null || processName.equals("UnknownProcessName"))
		{
			processName = getProcessName(data);
			// A failed lookup is not cached, so a later call on the same data retries it.
			if(processName==null)
				return "UnknownProcessName";

		}
		// The name is made resource safe before caching, so a reused cached value passes through
		// this step a second time.
		processName = TibcoBWUtils.formatToBeResourceSafe(processName);
			TibcoBWUtils.getLogger().debug("Found ProcessName: "+ processName);
		
		// Caches the safe name for the following probes and formatters that share this
		// InvocationData.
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
				// For addException the job is the probed object itself; for every other probed
				// method it is the first invocation argument.
				if (probedMethodName.equalsIgnoreCase("addException"))
				{
					job = data.getInvocationObject();
				}
				else
				{
					job= data.getInvocationParameterAsObject(0);
				}
				

				// eval and handleError are probed on a task, so the workflow comes from the task
				// and the job read above is not used.
				if (probedMethodName.equalsIgnoreCase("eval")||probedMethodName.equalsIgnoreCase("handleError"))
				{
					task =data.getInvocationObject();
					workflow = getTaskWorkFlow(task);
				}
				else
				{
					workflow=getWorkFlow (job);
				}
				// Any failure in the reflective chain leaves name null, and the caller substitutes
				// "UnknownProcessName".
				name=getWorkFlowName(workflow);
			}
			catch (TibcoBWException e)
			{
				// Logged only at debug level; the failure is reported to the caller as a null
				// name.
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
			// Every reflection failure is wrapped in TibcoBWException, so getProcessName needs
			// only one catch.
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
		// Names without the token are returned unchanged, with no lookup and no clamp check.
		if (name.indexOf("{processname}", 0) >= 0)
		{
			processName = doProcessNaming(data);
			// The clamp check runs on the name after substitution, so it sees the final metric
			// name.
			name = StringUtils.replace(name, "{processname}", processName);
			//Clamp Validation Process name
			name=TibcoBWProcessClamp.buildProcessMetricClampValidation(name, data);
			return name;
		}
		else
			return name;
	}
}
