/* Stand-in for the agent API (not the agent): just enough for the extension to run here. */
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;

/** Keeps the last value reported under each metric path. */
public class DataAccumulatorFactory {

	private final Map<String, Object> fValues = new TreeMap<String, Object>();

	public StringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator(String path) {
		return new StringEveryEventDataAccumulator(path);
	}

	public LongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String path) {
		return new LongFluctuatingCounterDataAccumulator(path);
	}

	public synchronized Object getValue(String path) {
		return fValues.get(path);
	}

	public synchronized Map<String, Object> getValues() {
		return new TreeMap<String, Object>(fValues);
	}

	private synchronized void record(String path, Object value) {
		fValues.put(path, value);
	}

	public class StringEveryEventDataAccumulator {
		private final String fPath;

		StringEveryEventDataAccumulator(String path) {
			fPath = path;
		}

		public void IStringEveryEventDataAccumulator_addString(String value) {
			record(fPath, value);
		}
	}

	public class LongFluctuatingCounterDataAccumulator {
		private final String fPath;

		LongFluctuatingCounterDataAccumulator(String path) {
			fPath = path;
		}

		public void ILongCounterDataAccumulator_setValue(long value) {
			record(fPath, Long.valueOf(value));
		}

		public void ILongCounterDataAccumulator_increment() {
			synchronized (DataAccumulatorFactory.this) {
				Object last = fValues.get(fPath);
				record(fPath, Long.valueOf(last instanceof Long ? ((Long) last).longValue() + 1 : 1));
			}
		}
	}
}
