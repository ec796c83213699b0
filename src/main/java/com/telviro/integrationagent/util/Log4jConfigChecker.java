package com.telviro.integrationagent.util;

import org.apache.log4j.LogManager;

/*
 * Checks to verify if Log4j found and successfully loaded the Log4j configuration file.
 */
public class Log4jConfigChecker
{
	/**	
	 * Used to check at startup if there are zero loggers registered with
	 * Log4j.  If this is detected, then an exception will be thrown.  This
	 * is a very good indicator that the Log4j XML configuration file
	 * contains some sort of problem.
	 */
	public static void check(String configPath) throws Exception
	{
		// Only detects an empty logger set. configPath is used solely in the message and is not
		// read here.
		if (!LogManager.getCurrentLoggers().hasMoreElements())
		{
			throw new Exception(
					LogMessages.NO_LOGGERS_FOUND.getLogMessage(configPath)
			);
		}
	}
}
