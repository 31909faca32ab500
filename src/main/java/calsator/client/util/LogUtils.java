/*
 * Measures elapsed wall-clock time: start() stamps the current millis into a TimeLog, and finish()
 * logs the name with the difference.
 */
package calsator.client.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs how long a named piece of work took.
 */
public class LogUtils {
	private static final Logger mLog = LoggerFactory.getLogger(LogUtils.class);

	public static TimeLog start(String name) {
		return new TimeLog(name);
	}

	public static class TimeLog {
		private final String mName;
		private final long mStart = System.currentTimeMillis();

		TimeLog(String name) {
			mName = name;
		}

		public void finish() {
			// Each call measures from the same creation time, e.g. created at 1000 and finished at
			// 1250 logs "name : 250ms".
			if (mLog.isInfoEnabled()) mLog.info(mName + " : " + (System.currentTimeMillis() - mStart) + "ms");
		}
	}
}
