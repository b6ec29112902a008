/*
 * Polls each registered Hawk memory-usage method object on every heartbeat tick and records each
 * returned parameter as a long counter under Tibco|Hawk Metrics|MemoryUsage:<name>. Method objects
 * sit in a list managed by registerMethodObject and deRegisterMethodObject.
 * ITimestampedRunnable_execute walks that list and calls getMemoryUsageMetrics for each object,
 * which invokes onInvoke reflectively and passes the names and values to reportMetric. The path
 * has no per-object part, so several registered objects write to the same counters.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class MemoryUsageMonitor implements ITimestampedRunnable {
	
	private static final String COMP = "MemoryUsage";
	
	private static final String ERROR_IN_HAWKMONITOR_MEMORYUSAGE = "ERROR_IN_HAWKMONITOR_MEMORYUSAGE";
	
	/**
	 * Created by the first getInstance call; the agent passed on any later call is ignored.
	 */
	private static MemoryUsageMonitor instance = null;
	
	private DataAccumulatorFactory dataAccumulatorFactory;
	
	public static MemoryUsageMonitor getInstance(IAgent agent) {
		if( instance == null ) {
			instance = new MemoryUsageMonitor(agent);
		}
		return instance;
	}
	
	/**
	 * Polled in registration order, with duplicates kept. The list must not change while execute
	 * iterates over it, because the ArrayList iterator then throws ConcurrentModificationException
	 * and the rest of the tick is skipped.
	 */
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	
	private final IAgent iAgent;
	
	private MemoryUsageMonitor( IAgent agent ) {
		this.iAgent = agent;
		this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}
	
	/**
	 * Removes only the first equal entry.
	 */
	public void deRegisterMethodObject( Object methodObj) {
		this.methodObjectList.remove(methodObj);
	}
	
	private void getMemoryUsageMetrics( Object methodObj ) {
		try {
			TibcoBWUtils.getLogger().debug("MemoryUsageMonitor.getMemoryUsageMetrics()");
			
			// Loaded without initialization only to match the onInvoke(AmiParameterList)
			// signature; null is passed as the argument.
			Class amiParameterList = Class.forName( "COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader() );
			
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] { amiParameterList }, new Object[] {null});
			if( result != null ) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				
				TibcoBWUtils.getLogger().debug("MemoryUsage Size: " + size);
				// If size() yields null, unboxing here throws NullPointerException, which the
				// catch below records.
				for( int i = 0 ; i < size ; i++ ) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] { int.class }, new Object[] { i } );
					if( param != null ) {
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						if( value != null ) {
							TibcoBWUtils.getLogger().debug(name + ": " + value.toString() );
							reportMetric( COMP, name, value.toString() );
						} else {
							TibcoBWUtils.getLogger().debug(name + ": NULL" );
							// A null value is recorded as 0 instead of being skipped.
							reportMetric( COMP, name, "0" );
						}
					}
				}
			}
			
		} catch( Exception e ) {
			// Catching per object lets execute go on to the next registered object.
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, e);
		}
	}
	
	/**
	 * Only logs, so execute needs no earlier call to this method.
	 */
	public void init() {
		try {
			TibcoBWUtils.getLogger().debug("init method");
			
		} catch (Exception e) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, e);
		}
	}
	
	@Override
	public void ITimestampedRunnable_execute(long timeStamp) {
		try {
			Iterator<Object> itr = this.methodObjectList.iterator();
			while( itr.hasNext() ) {
				Object obj = itr.next();
				getMemoryUsageMetrics( obj );
			}
		} catch( Exception e ) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, e);
		}
	}
	
	public void registerMethodObject( Object methodObj ) {
		this.methodObjectList.add(methodObj);
	}
	
	private void reportMetric( String component, String name, String value ) {
		try {
			// Each value must parse as a whole number. For example, "1024" is stored as 1024,
			// while "12.5" throws NumberFormatException; that exception is handled here, so only
			// that parameter is lost.
			this.dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name ).ILongCounterDataAccumulator_setValue(new Long(value));
		} catch (Exception e) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_MEMORYUSAGE, e);
		}
	}


}
