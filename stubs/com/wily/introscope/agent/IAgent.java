/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.heartbeat.Heartbeat;
import com.wily.util.properties.hot.ConfigurationManager;

public interface IAgent {

	IModuleFeedbackChannel IAgent_getModuleFeedback();

	/** A new counter on each call. */
	IGuaranteedCounter IAgent_getGuaranteedCounter();

	ConfigurationManager IAgent_getConfigurationManager();

	Object IAgent_getStringLocalizer();

	DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

	Heartbeat IAgent_getCommonHeartbeat();
}
