/*
 * Polls each registered Hawk method object on every heartbeat tick and turns the parameters it
 * returns into Introscope metrics, grouped under that object's job pool name. Callers add and
 * remove method objects with registerMethodObject and deRegisterMethodObject.
 * ITimestampedRunnable_execute walks that list and calls getExecInfoMetrics for each object, which
 * invokes onInvoke reflectively and hands every name and value to reportMetric. Parameters named
 * Status go to a string accumulator and all others to a long counter, under paths of the form
 * Tibco|Hawk Metrics|ExecInfo|<pool>:<name>. Every method catches its own exceptions and passes
 * them to TibcoBWUtils.handleError instead of throwing.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.BWObfuscationHelper;
import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class ExecInfoMonitor implements ITimestampedRunnable {
	
	private static final String COMP = "ExecInfo";
	
	private static final String ERROR_IN_HAWKMONITOR_EXECINFOS = "ERROR_IN_HAWKMONITOR_EXECINFOS";
	
	/**
	 * Created by the first getInstance call; the agent passed on any later call is ignored.
	 */
	private static ExecInfoMonitor instance = null;
	
	private static final String K_STATUS = "Status";
	
	private DataAccumulatorFactory dataAccumulatorFactory;
	
	public static ExecInfoMonitor getInstance(IAgent agent) {
		if( instance == null ) {
			instance = new ExecInfoMonitor(agent);
		}
		return instance;
	}
	
	/**
	 * Polled in registration order. Duplicates are kept, so an object added twice is polled twice
	 * per tick. The list must not change while execute is iterating, because the ArrayList
	 * iterator then throws ConcurrentModificationException and the rest of that tick is skipped.
	 */
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();
	
	private final IAgent iAgent;
	
	private ExecInfoMonitor( IAgent agent ) {
		this.iAgent = agent;
		this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}
	
	/**
	 * Removes only the first equal entry, so an object registered twice is still polled once per
	 * tick.
	 */
	public void deRegisterMethodObject( Object methodObj) {
		this.methodObjectList.remove(methodObj);
	}
	
	private void getExecInfoMetrics( Object methodObj ) {
		try {
			TibcoBWUtils.getLogger().debug("ExecInfoMonitor.getExecInfoMetrics()");
						
			// The job pool is reached through two fields whose names are looked up in the helper's
			// map. Its name becomes part of the metric path: pool P gives component ExecInfo|P. A
			// failure here skips this object for the tick.
			Object hawkMicroAgent = TibcoBWUtils.getField(methodObj, BWObfuscationHelper.getInstance().getMap().get("F_hawkMicroAgentMethodField"));
			Object jobPool = TibcoBWUtils.getField(hawkMicroAgent, BWObfuscationHelper.getInstance().getMap().get("F_hawkMicroAgentField"));
			String jobPoolName = (String) TibcoBWUtils.invokeMethodOnObject(jobPool, BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getName"));
			TibcoBWUtils.getLogger().debug("ExecInfoMonitor Adapter String: " + jobPoolName);
			
			// Loaded from the system class loader without initialization, only so the reflective
			// lookup can match onInvoke(AmiParameterList); null is passed as that argument.
			Class amiParameterList = Class.forName( "COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader.getSystemClassLoader() );
			
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke", new Class[] { amiParameterList }, new Object[] {null});
			
			// A null result means there is nothing to report for this object this tick.
			if( result == null) {
				return;
			}
			
			Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
			TibcoBWUtils.getLogger().debug("ExecInfo Size: " + size);
			if( size != null ) {
				// Parameters are read by index from 0 to size-1, and null entries are skipped.
				for( int i = 0 ; i < size ; i++ ) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[] { int.class }, new Object[] { i } );
					if( param != null ) {
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						if( value != null ) {
							TibcoBWUtils.getLogger().debug(name + ": " + value.toString() );
							reportMetric( COMP + "|" + jobPoolName, name, value.toString() );
						} else {
							TibcoBWUtils.getLogger().debug(name + ": NULL" );
							reportMetric( COMP + "|" + jobPoolName, name, "" );
						}
					}
				}
			}
			
		} catch( Exception e ) {
			// Catching per object lets the loop in ITimestampedRunnable_execute go on to the next
			// registered object.
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, e);
		}
	}
	
	/**
	 * Only logs, so execute needs no earlier call to this method.
	 */
	public void init() {
		try {
			TibcoBWUtils.getLogger().debug("init method");

		} catch (Exception e) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, e);
		}
	}
	
	@Override
	public void ITimestampedRunnable_execute(long timeStamp) {
		try {
			Iterator<Object> itr = this.methodObjectList.iterator();
			while( itr.hasNext() ) {
				Object obj = itr.next();
				getExecInfoMetrics( obj );
			}
		} catch( Exception e ) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, e);
		}
	}
	
	public void registerMethodObject( Object methodObj ) {
		this.methodObjectList.add(methodObj);
	}
	
	private void reportMetric( String component, String name, String value ) {
		try {
			// Status is the only parameter kept as text; with pool P it goes to Tibco|Hawk
			// Metrics|ExecInfo|P:Status. A null name throws here and is handled by the catch.
			if( name.equals(K_STATUS) ) {
				this.dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
			} else {
				// The "" passed from getExecInfoMetrics is the same interned literal, so a null
				// Hawk value ends up stored as 0.
				if( value == "" ) {
					value = "0";
				}
				// new Long throws NumberFormatException for non-integer text such as "1.5". The
				// catch records it, and only that metric is lost.
				this.dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name ).ILongCounterDataAccumulator_setValue(new Long(value));
			}
		} catch (Exception e) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, e);
		}
	}

}
