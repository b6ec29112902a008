/*
 * Runs on the agent heartbeat and publishes per-job-pool metrics for every pool registered in the
 * shared JobWatchCollector. Each execute copies the pool set into a HashMap through addAll. For
 * each non-null pool it calls four report methods; each one reads the pool's state and, only when
 * that maps to "Active", reads one counter by reflection and sets it under
 * "Tibco|Jobs|<poolName>:<metric>". Counter getter names come from a name map keyed like
 * "M_JobPool_getThreadCount". Pools in any other state publish nothing for that cycle.
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoWeakHashSet;
import com.wily.introscope.agent.IAgent;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoJobPoolMonitor implements ITimestampedRunnable {

	private static final String ACTIVE = "Active";
	private final IAgent agent;
	
	private JobWatchCollector collector;
	
	public TibcoJobPoolMonitor(IAgent agent) {
		this.agent = agent;
		this.collector = JobWatchCollector.getInstance();
	}
	
	private int getIntValue(String method, Object jobPool) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		// getDeclaredMethod finds only methods declared on the pool's own runtime class, not
		// inherited ones, unlike the getMethod lookup used for getState.
		Method invocationMethod = jobPool.getClass().getDeclaredMethod(method);
		// The getter must return an Integer: any other type fails the cast, and a null result
		// fails on unboxing.
		Integer result = (Integer)invocationMethod.invoke(jobPool);
		return result;
	}
	
	private long getLongValue(String method, Object jobPool) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		Method invocationMethod = jobPool.getClass().getDeclaredMethod(method);
		// Used for the error count, whose getter must return a Long.
		Long result = (Long)invocationMethod.invoke(jobPool);
		return result;
	}

	public void ITimestampedRunnable_execute(long timestamp) {
	    HashMap tempMap = new HashMap(); 
	    TibcoWeakHashSet objJobPools = collector.getJobPools();

	    tempMap =(HashMap) objJobPools.addAll(tempMap);
	    if( tempMap != null)
	    {
	    	Iterator iterator = tempMap.keySet().iterator();
	    	
	      while (iterator.hasNext()) {
	    	  Object jobPool = iterator.next();
	    	  String jobPoolName = null;
	    	  // A pool with a null path name is still reported, under "UnknownJobPool".
	    	  Object pathnameObj = tempMap.get(jobPool);
	    	  
		      if (pathnameObj != null){
		    	  jobPoolName = (String)pathnameObj;
		      }else{
		    	  jobPoolName = "UnknownJobPool";
		      }
	      
	      if (jobPool != null){
	      		try {
	      			
  				  	// The four reports run in this order and share one catch, so an exception in
  				  	// one skips the remaining reports for this pool only.
  				  	reportRunningJobCount(jobPool, jobPoolName);
	      			reportThreadCount(jobPool, jobPoolName);
	      			reportErrorCount(jobPool, jobPoolName);
	      			reportActiveJobCount(jobPool, jobPoolName);
	      			
				} catch (Exception e) {
					TibcoBWUtils.getLogger().error(e);
				}
	        }
	    }
	    }	
	}
	
	private void reportActiveJobCount(Object jobPool, String jobPoolName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		// Each report reads the state again, so getState is invoked four times per pool per cycle.
		// A pool that changes state mid-cycle may have only some of its metrics published.
		String state = getStateName(jobPool);
		
		if(state.equalsIgnoreCase(ACTIVE)){
		  int activeJobs = getIntValue(BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getActiveJobCount"), jobPool);	
		  agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|" + jobPoolName + ":Active Jobs in Jobpool"
		).ILongCounterDataAccumulator_setValue(activeJobs);
	    }
	}
	
	private void reportErrorCount(Object jobPool, String jobPoolName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		String state = getStateName(jobPool);
		
		if(state.equalsIgnoreCase(ACTIVE)){
			long errorCount = getLongValue(BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getErrorCount"), jobPool);	
			agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
					"Tibco|Jobs|" + jobPoolName + ":Job Error Count in Jobpool"
			).ILongCounterDataAccumulator_setValue(errorCount);
		}
	}
	
	private void reportRunningJobCount(Object jobPool, String jobPoolName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		String state = getStateName(jobPool);
		
		if(state.equalsIgnoreCase(ACTIVE)){
	      int runningJobCount = getIntValue(BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getRunningJobCount"), jobPool); 
	      agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|" + jobPoolName + ":Running Jobs in Jobpool"
		).ILongCounterDataAccumulator_setValue(runningJobCount);
		}
	}
	
	private String getStateName(Object jobPool) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		// Maps getState's Integer: 0 is Suspended, 1 is Active, 2 is Standby, 3 is Stopping, and
		// anything else is unknown. For example, state 2 gives "Standby", and every report for
		// that pool is skipped.
		Method getStateMethod = jobPool.getClass().getMethod("getState");
		
		Integer state = (Integer)getStateMethod.invoke(jobPool);
		
		String stateName = null;
		
		// Switching on the Integer unboxes it, so a null state throws here, and execute catches
		// the exception.
		switch(state){
		case 0:
			stateName = "Suspended";
			break;
		case 1:
			stateName = ACTIVE;
			break;
		case 2:
			stateName = "Standby";
			break;
		case 3:
			stateName = "Stopping";
			break;
		default:
			stateName = "unknown";
			break;	
		}
		
		return stateName;
	}
	
	private void reportThreadCount(Object jobPool, String jobPoolName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		String state = getStateName(jobPool);
		
		if(state.equalsIgnoreCase(ACTIVE)){
	      // Thread Count, like the other pool metrics, is left at its last value while the pool is
	      // not Active, because nothing is set for it then.
	      int threadCount = getIntValue(BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getThreadCount"), jobPool); 
	      agent.IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(
				"Tibco|Jobs|" + jobPoolName + ":Thread Count"
		).ILongCounterDataAccumulator_setValue(threadCount);
		}
	}

}
