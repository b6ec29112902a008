package com.ca.apm.agent.extension.tibcobw.processes.nameformatter;

import com.ca.apm.agent.extension.tibcobw.clamp.TibcoBWProcessClamp;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWException;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoReflectionUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

/**
 * <p>
 * Used to build Subprocess name for the resources.
 * </p>
 * 
 * Possible sub-process name formats: <br>
 * 1. Call Sub process (process name)<br>
 * 2. Custom Java Subprocess
 */
public class SubprocessNameFormatter extends ProcessNameFormatterHC
{
	/**
	 * Ends in ": " because it is placed directly before a method name in log lines.
	 */
	private static final String FORMATTER_NAME = "SubprocessNameFormatter: ";
	private static final String THREAD_NAME = "ThreadName: ";

	/**
	 * The constructor.
	 * 
	 * @param agent
	 *            The IAgent reference.
	 */
	public SubprocessNameFormatter(IAgent agent)
	{
		super(agent);
	}

	/**
	 * format subprocess name for trace or metric
	 * 
	 * @param data
	 * @return
	 */
	private String doSubProcessNaming(InvocationData data)
	{
		String subProcessName = null;
		// This key is separate from the process name key, so both names can be cached on the same
		// data.
		subProcessName = (String) data.get("com.ca.apm.agent.extension.tibcobw.SubprocessNameKey");
		// The placeholder is spelled with a capital K, and the equals check is case sensitive, so
		// it must match the value returned below.
		if (subProcessName == null || subProcessName.equals("UnKnownSubprocessName"))
		{
			subProcessName = getSubProcessName(data);
			if (subProcessName==null)
				return "UnKnownSubprocessName";
		}
		// The name is made safe before caching, so a cached name is processed again when it is
		// reused.
		subProcessName = TibcoBWUtils.formatToBeResourceSafe(subProcessName);	
			
		TibcoBWUtils.getLogger().debug("Found Subprocess Name: "+ subProcessName);
			
		data.put("com.ca.apm.agent.extension.tibcobw.SubprocessNameKey",subProcessName);
		return subProcessName;
	}

	/**
	 * used to get custom subprocess name
	 * 
	 * @param objCallActivity
	 * @return
	 * @throws TibcoBWException
	 */
	private String getcustomprocessname(Object objCallActivity) throws TibcoBWException
	{
		String processName = null;
		try
		{
			processName = (String) TibcoReflectionUtils.getFCallCustomProcessActivityProcessName(objCallActivity).get(objCallActivity);
		}
		catch (Exception e)
		{
			throw new TibcoBWException(FORMATTER_NAME, e.getMessage(), e);
		}

		return processName;
	}

	/**
	 * Logic to get subprocess name
	 * 
	 * @param objCallActivity
	 * @param processContext
	 * @return
	 * @throws TibcoBWException
	 */
	private String getName(Object objCallActivity, Object processContext) throws TibcoBWException
	{
		// This is a substring match on the runtime class name. Such classes read the name from a
		// field, and all others go through the call-process lookup.
		if (objCallActivity.getClass().getName().contains("CallCustomProcessActivity"))
		{ // for custom subprocess
			if (TibcoBWUtils.getLogger().isDebugEnabled())
			{
				TibcoBWUtils.getLogger().debug(THREAD_NAME + Thread.currentThread().getName() + ": calling getcustomprocessname");
			}
			return getcustomprocessname(objCallActivity);
		}
		else
		{
			if (TibcoBWUtils.getLogger().isDebugEnabled())
			{
				TibcoBWUtils.getLogger().debug(THREAD_NAME + Thread.currentThread().getName() + ": calling getTWprocessname");
			}
			return getTWprocessname(objCallActivity, processContext);
		}
	}

	/**
	 * implementation to get subprocess name
	 * 
	 * @param data
	 * @return
	 */
	public String getSubProcessName(InvocationData data)
	{
		try
		{

			String invokedMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
			// For callProcess the first argument is the name itself. If that argument is null, the
			// method falls through and returns null.
			if (invokedMethodname.equalsIgnoreCase("callProcess"))
			{
				Object name = data.getInvocationParameterAsObject(0);
				if (name != null)
					return (String)name;
			}
			else
			{
				Object objCallActivity = data.getInvocationObject();
				Object processContext = data.getInvocationParameterAsObject(0);

				String name = getName(objCallActivity, processContext);
				if (TibcoBWUtils.getLogger().isDebugEnabled())
				{
					TibcoBWUtils.getLogger().debug(
					THREAD_NAME + Thread.currentThread().getName() + ": " + FORMATTER_NAME + "getSubProcessName(): "+ "name: " + name + ", objCallActivity: " + objCallActivity
					+ ", processContext: " + processContext);
				}
				return name;
			}
		}
		catch (Exception e)
		{
			// Unlike the process lookup, failures here are logged at error level. The caller then
			// gets null.
			TibcoBWUtils.getLogger().error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * used to get subprocess name
	 * 
	 * @param objCallActivity
	 * @param processContext
	 * @return
	 * @throws TibcoBWException
	 */
	private String getTWprocessname(Object objCallActivity, Object processContext) throws TibcoBWException
	{
		String processName = null;
		try
		{
			processName = TibcoReflectionUtils.getFCallProcessActivityProcessName(objCallActivity, processContext);
		}
		catch (Exception e)
		{
			throw new TibcoBWException(FORMATTER_NAME, e.getMessage(), e);
		}

		return processName;
	}

	/**
	 * Implementation of <cod> INameFormatter </cod> interface.
	 * 
	 */
	public String INameFormatter_format(String name, InvocationData data)
	{

		String subProcessName = null;

		// Only the "{subprocessname}" token is replaced here; "{processname}" is left for the
		// superclass.
		if (name.indexOf("{subprocessname}", 0) >= 0)
		{
			subProcessName = doSubProcessNaming(data);
			name = StringUtils.replace(name, "{subprocessname}", subProcessName);
		}
		// The superclass resolves the "{processname}" token and caches the process name on data.
		name = super.INameFormatter_format(name, data);
		//Clamp Validation Form Sub-Process name
		name=TibcoBWProcessClamp.buildProcessMetricClampValidation(name, data);
		return name;
	}	

}
