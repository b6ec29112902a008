/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.heartbeat.Heartbeat;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent as the host plays it: configuration, metric accumulators, the common heartbeat and a
 * feedback channel that writes warnings and errors (and, when debug is on, everything) to stderr.
 */
public class StandInAgent implements IAgent {

	private final ConfigurationManager fConfigurationManager = new ConfigurationManager();
	private final DataAccumulatorFactory fDataAccumulatorFactory = new DataAccumulatorFactory();
	private final Heartbeat fHeartbeat = new Heartbeat();
	private final Feedback fFeedback = new Feedback();

	/** Creates the agent and makes it the one AgentShim hands out. */
	public static StandInAgent install() {
		StandInAgent agent = new StandInAgent();
		AgentShim.setAgent(agent);
		return agent;
	}

	public void setDebug(boolean debug) {
		fFeedback.fDebug = debug;
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return fFeedback;
	}

	public IGuaranteedCounter IAgent_getGuaranteedCounter() {
		final AtomicInteger count = new AtomicInteger();
		return new IGuaranteedCounter() {
			public int next() {
				return count.incrementAndGet();
			}

			public int prev() {
				return count.decrementAndGet();
			}
		};
	}

	public ConfigurationManager IAgent_getConfigurationManager() {
		return fConfigurationManager;
	}

	public Object IAgent_getStringLocalizer() {
		return null;
	}

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
		return fDataAccumulatorFactory;
	}

	public Heartbeat IAgent_getCommonHeartbeat() {
		return fHeartbeat;
	}

	private static class Feedback implements IModuleFeedbackChannel {

		private volatile boolean fDebug;

		private void log(String level, boolean shown, Object module, Object message, Throwable t) {
			if (shown || fDebug) {
				System.err.println("[agent " + level + "] " + (module == null ? "" : module + ": ") + message);
				if (t != null && fDebug) {
					t.printStackTrace();
				}
			}
		}

		public boolean isDebugEnabled() {
			return fDebug;
		}

		public void debug(Object message) {
			log("DEBUG", false, null, message, null);
		}

		public void debug(Object message, Throwable t) {
			log("DEBUG", false, null, message, t);
		}

		public void debug(Module module, String message) {
			log("DEBUG", false, module, message, null);
		}

		public void verbose(Module module, String message) {
			log("VERBOSE", false, module, message, null);
		}

		public void info(Object message) {
			log("INFO", false, null, message, null);
		}

		public void info(Object message, Throwable t) {
			log("INFO", false, null, message, t);
		}

		public void info(Module module, String message) {
			log("INFO", false, module, message, null);
		}

		public void warn(Module module, String message) {
			log("WARN", true, module, message, null);
		}

		public void error(Object message) {
			log("ERROR", true, null, message, null);
		}

		public void error(Object message, Throwable t) {
			log("ERROR", true, null, message + " " + t, t);
		}

		public void error(Module module, String message) {
			log("ERROR", true, module, message, null);
		}

		public void error(Module module, String message, Throwable t) {
			log("ERROR", true, module, message + " " + t, t);
		}
	}
}
