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

	public void debug(String msg) {
		logger.log(Level.FINE, msg);
	}

	public void info(String msg) {
		logger.log(Level.INFO, msg);
	}

	public void warn(String msg) {
		logger.log(Level.WARNING, msg);
	}

	public void error(String msg) {
		logger.log(Level.SEVERE, msg);
	}
}
