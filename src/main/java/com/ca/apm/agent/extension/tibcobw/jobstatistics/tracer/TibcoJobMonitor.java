/*
 * Runs on the agent heartbeat and publishes per-process-starter metrics for every job creator held
 * by the shared JobWatchCollector. Each execute copies the creator set into a HashMap through
 * addAll. For each non-null creator it then reads the state and five counters by reflection and
 * sets them under "Tibco|Jobs|<path>:<metric>". A failure for one creator is logged, and the loop
 * moves on to the next.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoWeakHashSet;
import com.wily.introscope.agent.IAgent;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoJobMonitor implements ITimestampedRunnable {
	
	private final IAgent agent;
	
	private JobWatchCollector collector;
	
	public TibcoJobMonitor(IAgent agent){
		this.agent = agent;
		collector = JobWatchCollector.getInstance();
	}
	
	/**
	 * Maps the starter's numeric state to a label: 1 gives "Active", 2 gives "Flow-Controlled",
	 * and any other value, such as 0 or 3, gives "Inactive".
	 */
	public final String getStateAsString(int state) {
		switch (state) {
		case 1: return "Active";
		case 2: return "Flow-Controlled";
		default : return "Inactive";
		}
	}

	public void ITimestampedRunnable_execute(long timestamp) {
		TibcoWeakHashSet jobCreatorCollection = collector.getJobCreators();

	    HashMap tempMap = new HashMap();
	    
	    Object jobCreator = null;
	    
	    // Creators are iterated through the map addAll returns, keyed by creator with its path
	    // name as value. A null result skips the whole cycle.
	    tempMap =(HashMap) jobCreatorCollection.addAll(tempMap);
	    if( tempMap != null)
	    {
	      Iterator tempIterator = tempMap.keySet().iterator();
	      while (tempIterator.hasNext()) {
	        jobCreator = tempIterator.next();
	      	if (jobCreator != null){
	      		try {
	      			String pathName = (String) tempMap.get(jobCreator);
				      
				    reportStatus(jobCreator, pathName);
				} catch (Exception e) {
					TibcoBWUtils.getLogger().error(e);
				}
	        }
	    	}
	    }	
	}
	
	private void reportStatus(Object jobCreator, String jobname) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		// Each value comes from a public no-argument getter on the creator, read in a fixed order.
		// An exception stops the remaining metrics for this creator; for example, a missing
		// getCompleted also leaves Created Jobs, Jobs Created Per Hour and Flow Limit unset for
		// the cycle.
		Method getStateMethod = jobCreator.getClass().getMethod("getState");
		
		// The getter must return an Integer; a null result fails when it is unboxed for
		// getStateAsString.
		Integer state = (Integer)getStateMethod.invoke(jobCreator);
		
		//Tibco|Jobs|<path name>:Process Starter State
		agent.IAgent_getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(
				"Tibco|Jobs|" + jobname + ":Process Starter State"
		).IStringEveryEventDataAccumulator_addString(
				getStateAsString(state)
		);
		
		Method getJobsRunningMethod = jobCreator.getClass().getMethod("getJobsRunning");
		// The counters are overwritten with the latest reading rather than added to, so 7 running
		// jobs reads as 7 until the next cycle.
		Integer runningJobs = (Integer) getJobsRunningMethod.invoke(jobCreator);
		
		//Tibco|Jobs|<path name>:Running Jobs
		agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|" + jobname + ":Running Jobs"
		).ILongCounterDataAccumulator_setValue(runningJobs);
		
		Method getJobsCompletedMethod = jobCreator.getClass().getMethod("getCompleted");
		
		Integer jobsCompleted = (Integer)getJobsCompletedMethod.invoke(jobCreator);
		//Tibco|Jobs|<path name>:Completed Jobs
		agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|" + jobname + ":Completed Jobs"
		).ILongCounterDataAccumulator_setValue(jobsCompleted);
		
		Method getJobsCreatedMethod = jobCreator.getClass().getMethod("getCreated");
		
		Integer jobsCreated = (Integer)getJobsCreatedMethod.invoke(jobCreator);
		//Tibco|Jobs|<path name>:Created Jobs
		agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|" + jobname + ":Created Jobs"
		).ILongCounterDataAccumulator_setValue(jobsCreated);
		
		Method getJobCreationRateMethod = jobCreator.getClass().getMethod("getJobCreationRate");
		
		// Reported as read, with no rate calculation here; the getter's value goes straight into
		// the per-hour metric.
		Integer jobCreationRate = (Integer)getJobCreationRateMethod.invoke(jobCreator);
		//Tibco|Jobs|<path name>:Jobs Created Per Hour
		agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|" + jobname + ":Jobs Created Per Hour"
		).ILongCounterDataAccumulator_setValue(jobCreationRate);
		
		Method getFlowLimitMethod = jobCreator.getClass().getMethod("getFlowLimit");
		
		Integer flowLimit = (Integer)getFlowLimitMethod.invoke(jobCreator);
		//Tibco|Jobs|<path name>:Flow Limit
		agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|" + jobname + ":Flow Limit"
		).ILongCounterDataAccumulator_setValue(flowLimit);
	}

}
