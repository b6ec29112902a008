/*
 * Keeps two registries that link tracing to periodic reporting. One holds job creators, each
 * stored with a "poolName|processName" path; the other holds job pools, each stored with its pool
 * name. Callers feed register and registerJobPool from traced invocations, and the job and job
 * pool monitors read the same sets from the single shared instance on every cycle. Both names come
 * from a reflective getter whose method name is looked up under the key "M_JobPool_getName".
 */
package com.ca.apm.agent.extension.tibcobw.jobstatistics.tracer;

import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoWeakHashSet;
import com.wily.introscope.agent.trace.InvocationData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JobWatchCollector {
	
	private static JobWatchCollector instance;
	
	private TibcoWeakHashSet jobCollection;
	private TibcoWeakHashSet jobPoolCollection;
	
	/**
	 * Lazy creation; concurrent first calls share the one instance the monitors read.
	 */
	public static synchronized JobWatchCollector getInstance(){
		if (instance == null){
			instance = new JobWatchCollector();
		}
		return instance;
	}
	
	private JobWatchCollector(){
		jobCollection = new TibcoWeakHashSet();
		jobPoolCollection = new TibcoWeakHashSet();
	}
	
	public TibcoWeakHashSet getJobCreators(){
		return jobCollection;
	}
	
	public TibcoWeakHashSet getJobPools(){
		return jobPoolCollection;
	}
	
	private String getName(InvocationData data) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		String processName = null;
		
		processName = (String) data.getInvocationParameterAsObject(1);	//watch parameter
		Object objJobPool = data.getInvocationParameterAsObject(0);		//JobPool instance
		
		// The pool's name getter is resolved by the name stored under "M_JobPool_getName". A null
		// pool argument fails here, and register logs the exception.
		Method getPoolNameMethod = objJobPool.getClass().getMethod(BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getName"));
		
		String poolname = (String)getPoolNameMethod.invoke(objJobPool);
		
		//Tibco|Jobs|<path name>:Running Jobs
		return poolname+"|"+processName;
	}
	
	private String getPoolName(Object jobPool) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		
		// Same lookup as in getName, applied to a pool object passed in directly rather than taken
		// from an invocation.
		Method getPoolNameMethod = jobPool.getClass().getMethod(BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getName"));
		return (String)getPoolNameMethod.invoke(jobPool);
	}
	
	public void register(InvocationData data){
		Object objJobCreator = data.getInvocationObject();
		String pathName = null;
		
		try {
			pathName = getName(data);
			jobCollection.add(objJobCreator, pathName);
		} catch (Exception e) {
			// Any failure, such as a non-String argument 1 or a missing getter, is logged at debug
			// level and the creator is not added.
			TibcoBWUtils.getLogger().debug(e.getMessage(), e);
		}
	}
	
	public void registerJobPool(Object invocationObject){
		String pathName = null;
		try {
			// A pool whose name cannot be read is left out of the set, so the pool monitor never
			// reports it.
			pathName = getPoolName(invocationObject);
			jobPoolCollection.add(invocationObject, pathName);
		} catch (Exception e) {
			TibcoBWUtils.getLogger().debug(e.getMessage(), e);
		}
	}
}
