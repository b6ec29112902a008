package com.ca.apm.agent.extension.tibcobw.clamp;

import com.ca.apm.agent.extension.tibcobw.util.TibcoBWUtils;
import com.ca.apm.agent.extension.tibcobw.util.TibcoConstants;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.IntegerConfigurationProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Metric Clamp for TibcoBW Processes.
 */
public class TibcoBWProcessClamp {
		    
    private TibcoBWProcessClamp() {
    }
	    
    private static boolean initialized = false;
    private static int processClampValue;
    private final static ConcurrentMap<String, String> processNames = new ConcurrentHashMap<String, String>();
	private static IAgent fAgent;
    private static IGuaranteedCounter fProcessCounter;

	
    //Get ProcessClamp value
    public static int getProcessClampValue() {
        return processClampValue;
    }

    //Set ProcessClamp value
    public static void setProcessClampValue(int processClampValue) {
        TibcoBWProcessClamp.processClampValue = processClampValue;
        if (TibcoBWUtils.getLogger().isDebugEnabled()) {
            TibcoBWUtils.getLogger().debug("TibcoBW process metric clamp value set at: " + processClampValue);
        }
    }

    /**
     * The agent reference is replaced on every call, but the counter and the configuration
     * property are set up only on the first call.
     */
    public static void init(IAgent anAgent) {
        fAgent = anAgent;
        if (!initialized) {
          fProcessCounter = anAgent.IAgent_getGuaranteedCounter();
            initialize();
            initialized = true;
        } 
    }
    
    private static void initialize() {
        ConfigurationManager theConfigManager = fAgent.IAgent_getConfigurationManager();
        IntegerConfigurationProperty tibcoBWProcessClampProperty = new IntegerConfigurationProperty(
                "introscope.agent.tibcobw.processes.clamp", 200, "Metric clamp for number of process for TibcoBW", "",
                true, true, fAgent.IAgent_getModuleFeedback(), TibcoConstants.MODULE,
                fAgent.IAgent_getStringLocalizer()) {
            
            // Hot configuration changes to the property are applied through setProcessClampValue,
            // so an update takes effect for later clamp checks.
            public void set(Object theValue) {
                setProcessClampValue(((Integer)theValue).intValue());
            }

        };
        theConfigManager.add(tibcoBWProcessClampProperty, true);
    }

    /*
    This function will take metric string and will replace the process name with default in case the process clamp has been reached
    */
    public static String buildProcessMetricClampValidation(String processMetric, InvocationData invocationData) {
    	String previous = "";
        String[] metricDetails = processMetric.split("\\|"); 
        String processName = "";
        processName = metricDetails[2];

        if (processNames.containsKey(processName)) {
            return processMetric;
        }
        
        if (!checkProcessesClamp()) {
            // So this Process has not been seen before, and the clamp is in effect, it'll be reported under default.
        	invocationData.put("Actual Path", processMetric);
        	int start = processMetric.indexOf('|', processMetric.indexOf('|') + 1) + 1;
        	return processMetric.substring(0, start) + "default" + processMetric.substring(start + processName.length());
        }
        // Another thread may have registered the same name between the containsKey check and this
        // put. A non-null return means the counter was advanced twice for one name, so one step is
        // taken back.
        previous = processNames.putIfAbsent(processName, "");
        if (previous != null ) {
        	// process was already registered concurrently, undo the count
        	fProcessCounter.prev();
        }
        return processMetric;
    }
    
    /**
     * Each call takes one counter slot. With a clamp of 200, counts up to 200 are accepted and the
     * 200th logs that the clamp was reached. Count 201 and beyond are rolled back and rejected. A
     * negative clamp disables the limit. Until the agent is available nothing can be counted, so
     * no new name is accepted.
     */
    private static boolean checkProcessesClamp() {
    	init();
        if (processClampValue >= 0) {
        	if (fProcessCounter == null) {
        		return false;
        	}
        	int processCount = fProcessCounter.next();
            if (processCount >= processClampValue) {
            	if (processCount == processClampValue) {
                    if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                    	TibcoBWUtils.getLogger().debug(
                            "TibcoBW process metric clamp of " + processClampValue
                            + " reached, metrics for other processes will not be created. All other proceses will be reported under default node. If you wish to increase the clamp value, change the property -"
                            + "introscope.agent.tibcobw.processes.clamp");
                    }
                    return true; //clamp just reached, this process is still accepted
                } else {
                	fProcessCounter.prev();
                	return false; //clamp exceeded
                }
            }
        }
        return true; //clamp not reached
    }

    /**
     * Lazy initialization through the shared agent. If the agent is unavailable the error is only
     * logged and initialized stays false, so the next call tries again.
     */
    public  static void init() {
		try
		{
			if (initialized) {
				return;
			} else {
				init(AgentShim.getAgent());
			}
		}
		catch( AgentNotAvailableException aExp )
		{
			TibcoBWUtils.getLogger().error(aExp);
		}
	}


}
