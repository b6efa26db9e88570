/*
 * Stand-in for the platform's log: java.util.logging, debug as FINE.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	private void log(Level level, String msg) {
		logger.logp(level, logger.getName(), null, msg);
	}

	public void debug(String msg) {
		log(Level.FINE, msg);
	}

	public void info(String msg) {
		log(Level.INFO, msg);
	}

	public void warn(String msg) {
		log(Level.WARNING, msg);
	}

	public void error(String msg) {
		log(Level.SEVERE, msg);
	}
}
