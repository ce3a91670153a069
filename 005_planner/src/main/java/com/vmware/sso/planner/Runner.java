/*
 * Checks that exactly one argument was given, passes it to StepsPlanner.executeCommand, and ends
 * the JVM with the returned status, or with 3 when the argument count is wrong or the planner
 * throws IllegalArgumentException.
 */
package com.vmware.sso.planner;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runner {

	private static final int ERROR_INVALID_ARGUMENT = 3;
	
	private static final Logger log = LoggerFactory.getLogger(Runner.class);
	
	public static void main(String[] args) {		
		if ((args == null) || (args.length != 1)) {
			log.error ("Parameters given are: " + Arrays.toString(args) + " but it is expected a comma separated list of service names" +
					" you want to change SSL certificates");
			System.exit(ERROR_INVALID_ARGUMENT);
		}
		
		assert args.length == 1;
		log.info ("Input arguments: " + Arrays.toString (args));
		
		// Preset to 3 so that if the planner throws any other exception, the finally block still
		// exits with 3.
		int statusCode = ERROR_INVALID_ARGUMENT;
		try {
			statusCode = StepsPlanner.executeCommand(args[0]);
		} catch (IllegalArgumentException e) {
			log.error (e.getMessage());
			log.debug("", e);
			statusCode = ERROR_INVALID_ARGUMENT;
		} finally {
			System.exit(statusCode);
		}	
	}

}
