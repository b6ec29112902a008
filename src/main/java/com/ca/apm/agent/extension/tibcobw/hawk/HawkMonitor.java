/*
 * Collects five kinds of Hawk metrics on each heartbeat tick from method objects that
 * registerMethodObject stores, one slot per kind, chosen by a substring of the class name.
 * ITimestampedRunnable_execute checks each slot in a fixed order and calls the matching getter.
 * That getter invokes onInvoke reflectively with a null AmiParameterList and passes every returned
 * parameter to reportMetric. Every value, numeric or not, is written as text to a string
 * accumulator under Tibco|Hawk Metrics|<component>:<name>. The ProcessDefs and ProcessStarters
 * getters split their flat parameter list into fixed-size blocks, one per process, and file each
 * block under that process's name.
 */
package com.ca.apm.agent.extension.tibcobw.hawk;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.heartbeat.ITimestampedRunnable;

public class HawkMonitor implements ITimestampedRunnable {
	
	/**
	 * Loaded by every getter, only to build the onInvoke signature for the reflective call.
	 */
	private static final String C_AMI_PARAMETER_LIST = "COM.TIBCO.hawk.ami.AmiParameterList";
	
	/**
	 * Error key that every catch in this class passes to handleError.
	 */
	private static final String ERROR_IN_HAWKMONITOR = "ERROR_IN_HAWKMONITOR";
	
	private static final String GET_NAME = "getName";
	
	private static final String GET_PARAMETER = "getParameter";
	
	private static final String GET_VALUE = "getValue";

	/**
	 * Shared instance handed out by getInstance; the agent given on any later call is ignored.
	 */
	private static HawkMonitor instance = null;
	
	private static final String M_ON_INVOKE = "onInvoke";
	
	private static final String SIZE = "Size: ";

	private DataAccumulatorFactory dataAccumulatorFactory;
	
	/**
	 * Unsynchronized lazy singleton; the constructor is also public, so separate instances
	 * can exist alongside the shared one.
	 */
	public static HawkMonitor getInstance(IAgent iAgent) {
		if( instance == null ) {
			instance = new HawkMonitor(iAgent);
		}
		return instance;
	}
	
	/**
	 * Each of the five slots starts null, and execute skips a null slot. Registering again for the
	 * same kind replaces the earlier object.
	 */
	private Object execInfoMethodObject = null;

	private final IAgent iAgent;
	
	private Object memoryUsageMethodObject = null;
	
	private Object processDefsMethodObject = null;
	
	private Object processStartersMethodObject = null;
	
	private Object serviceInfosMethodObject = null;
	
	/**
	 * The agent's accumulator factory is cached once, and all metrics from this instance go
	 * through it.
	 */
	public HawkMonitor( IAgent agent ) {
		this.iAgent = agent;
		this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}
	
	private void getExecInfoMetrics( Object methodObj ) {

		try {

			// Loaded from the system class loader without initialization, so the reflective lookup
			// can match onInvoke(AmiParameterList); null is the argument passed.
			Class amiParameterList = Class.forName( C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader() );
			
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE, new Class[] { amiParameterList }, new Object[] {null});
			
			final String comp = "ExecInfo";
			
			// A null result skips this kind for the tick. If size() yields null, unboxing in the
			// loop test throws NullPointerException, which the catch below records.
			if( result != null ) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				
				TibcoBWUtils.getLogger().debug(SIZE + size);
				for( int i = 0 ; i < size ; i++ ) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[] { int.class }, new Object[] { i } );
					if( param != null ) {
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
						Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
						
						TibcoBWUtils.getLogger().debug(name + ": " + value );
						// String.valueOf turns a null value into the text "null", so the parameter
						// is still reported. For example, parameter N becomes Tibco|Hawk
						// Metrics|ExecInfo:N.
						reportMetric( comp, name, String.valueOf(value) );
					}
				}
			}
			
		} catch( Exception e ) {
			// Catching here keeps a failure in this kind from stopping the kinds that execute runs
			// after it.
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
		}
	}
	
	private void getMemoryUsageMetrics( Object methodObj ) {
		
		try {

			Class amiParameterList = Class.forName( C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader() );
			
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE, new Class[] { amiParameterList }, new Object[] {null});
			
			// Memory usage has no per-process level, so parameter N is written to Tibco|Hawk
			// Metrics|MemoryUsage:N.
			final String comp = "MemoryUsage";
			
			if( result != null ) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				
				TibcoBWUtils.getLogger().debug(SIZE + size);
				for( int i = 0 ; i < size ; i++ ) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[] { int.class }, new Object[] { i } );
					if( param != null ) {
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
						Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
						
						TibcoBWUtils.getLogger().debug(name + ": " + value );
						reportMetric( comp, name, String.valueOf(value) );
					}
				}
			}
			
		} catch( Exception e ) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
		}
	}
	
	private void getProcessDefsMetrics( Object methodObj ) {

		// Declared outside the loop so that the name read at the start of a block carries over to
		// the rest of that block.
		String processName = null;
		
		try {

			Class amiParameterList = Class.forName( C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader() );
			
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE, new Class[] { amiParameterList }, new Object[] {null});
			
			final String comp = "ProcessDefs";
			
			if( result != null ) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				
				TibcoBWUtils.getLogger().debug(SIZE + size);
				for( int i = 0 ; i < size ; i++ ) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[] { int.class }, new Object[] { i } );
					if( param != null ) {
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
						Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
						// these positions hold the process name that the following parameters belong to
						if( i % 21 == 0 ) {
							processName = String.valueOf(value);
						}
						
						TibcoBWUtils.getLogger().debug(name + ": " + value );
						// Blocks are 21 parameters long. Indices 0 to 20 go under
						// ProcessDefs|<value at 0>, and indices 21 to 41 go under
						// ProcessDefs|<value at 21>; the name parameter itself is also reported
						// inside its own block. If a block's first parameter is null, the previous
						// name is kept, and for the first block the component becomes
						// ProcessDefs|null.
						reportMetric( comp + "|" + processName, name, String.valueOf(value) );
					}
				}
			}
			
		} catch( Exception e ) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
		}
	}
	
	private void getProcessStartersMetrics( Object methodObj ) {

		// Declared outside the loop so that the name read at each 11th index applies to the
		// parameters after it.
		String processName = null;
		
		try {

			Class amiParameterList = Class.forName( C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader() );
			
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE, new Class[] { amiParameterList }, new Object[] {null});
			
			final String comp = "ProcessStarters";
			
			if( result != null ) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				
				TibcoBWUtils.getLogger().debug(SIZE + size);
				for( int i = 0 ; i < size ; i++ ) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[] { int.class }, new Object[] { i } );
					if( param != null ) {
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
						Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
						// these positions hold the process name that the following parameters belong to
						if( i % 11 == 0 ) {
							processName = String.valueOf(value);
						}
						
						TibcoBWUtils.getLogger().debug(name + ": " + value );
						// Same scheme with 11-parameter blocks: indices 0 to 10 go under
						// ProcessStarters|<value at 0>, and indices 11 to 21 go under the value at
						// 11.
						reportMetric( comp + "|" + processName, name, String.valueOf(value) );
					}
				}
			}
			
		} catch( Exception e ) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
		}
	}
	
	private void getServiceInfosMetrics( Object methodObj ) {

		try {

			Class amiParameterList = Class.forName( C_AMI_PARAMETER_LIST, false, ClassLoader.getSystemClassLoader() );
			
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE, new Class[] { amiParameterList }, new Object[] {null});
			
			final String comp = "ServiceInfos";
			
			if( result != null ) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				
				TibcoBWUtils.getLogger().debug(SIZE + size);
				for( int i = 0 ; i < size ; i++ ) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[] { int.class }, new Object[] { i } );
					if( param != null ) {
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
						Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
						// Unlike the other getters, this one passes a null value on to
						// reportMetric unchanged instead of as the text "null".
						if( value != null ) {
							TibcoBWUtils.getLogger().debug(name + ": " + value.toString() );
							reportMetric( comp, name, value.toString() );
						} else {
							TibcoBWUtils.getLogger().debug(name + ": NULL" );
							reportMetric( comp, name, null );
						}
					}
				}
			}
			
		} catch( Exception e ) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
		}
	}
	
	/**
	 * Only logs, so nothing has to be called before execute.
	 */
	public void init() {
		try {
			TibcoBWUtils.getLogger().debug("init method");
			
		} catch (Exception e) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
		}
	}
	
	@Override
	public void ITimestampedRunnable_execute(long timeStamp) {
		try {
			// Kinds run in this fixed order on every tick. Each getter catches its own errors, so
			// this outer catch only sees failures in these checks and log calls.
			if( execInfoMethodObject != null ) {
				TibcoBWUtils.getLogger().info("getExecInfoMetrics");
				getExecInfoMetrics( execInfoMethodObject );
			}
			
			if( processDefsMethodObject != null ) {
				TibcoBWUtils.getLogger().info("getProcessDefsMetrics");
				getProcessDefsMetrics( processDefsMethodObject );
			}
			
			if( memoryUsageMethodObject != null ) {
				TibcoBWUtils.getLogger().info("getMemoryUsageMetrics");
				getMemoryUsageMetrics( memoryUsageMethodObject );
			}
			
			if( processStartersMethodObject != null ) {
				TibcoBWUtils.getLogger().info("getProcessStartersMetrics");
				getProcessStartersMetrics( processStartersMethodObject );
			}
			
			if( serviceInfosMethodObject != null ) {
				TibcoBWUtils.getLogger().info("getServiceInfosMetrics");
				getServiceInfosMetrics( serviceInfosMethodObject );
			}
			
		} catch( Exception e ) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
		}
	}
	
	/**
	 * The substrings are checked in this order and the first match wins. A class name that matches
	 * none is ignored and leaves every slot unchanged. A null className throws
	 * NullPointerException to the caller, because nothing here catches it.
	 */
	public void registerMethodObject( String className, Object methodObj ) {
		if( className.contains("GetExecInfoMethod") ) {
			this.execInfoMethodObject = methodObj;
		} else if( className.contains("GetProcessDefsMethod") ) {
			this.processDefsMethodObject = methodObj;
		} else if( className.contains("GetMemoryUsageMethod") ) {
			this.memoryUsageMethodObject = methodObj;
		} else if( className.contains("GetProcessStartersMethod") ) {
			this.processStartersMethodObject = methodObj;
		} else if( className.contains("GetServiceInfosHAWKMethod") ) {
			this.serviceInfosMethodObject = methodObj;
		}
	}
	
	/**
	 * Every kind, numbers included, is stored as text after formatting by TibcoBWUtils. Errors
	 * from either call are handled here, so the getter's loop continues with the next parameter.
	 */
	private void reportMetric( String component, String name, String value ) {
		try {
			this.dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name).IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
		} catch (Exception e) {
			TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR, e);
		}
	}

}
