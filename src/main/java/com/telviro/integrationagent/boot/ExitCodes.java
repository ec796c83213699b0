package com.telviro.integrationagent.boot;

/**
 * Reserved codes for exiting the application.
 */
public enum ExitCodes {
    /** The IA config startup file could not be found */
	IA_CONFIG_MISSING(60),
	/** The IA config startup file can not be read */
	IA_CONFIG_UNREADABLE(61),
	/** The IA config startup file can not be parsed */
	IA_CONFIG_MALFORMED(65),
	/** The log4j.xml logging configuration file could not be found */
	LOGGING_CONFIG_MISSING(70),
	/** The log4j.xml logging configuration file is malformed */
	LOGGING_CONFIG_MALFORMED(75),
    /** The port for admin requests is unavailable */
	ADMIN_PORT_UNAVAILABLE(80),
	/** The port for APClient requests is unavailable */
	APCLIENT_PORT_UNAVAILABLE(81),
    /** The port for service requests is unavailable */
	SERVICE_PORT_UNAVAILABLE(85),
    /** The <code>Mule</code> configuration could not be processed */
	MULE_CONFIG_ERROR(86),
	/** Mule was configured, but there was a startup error */
	MULE_STARTUP_ERROR(87),
	/** The application timed out before Mule started */
	MULE_TIMEOUT_ERROR(88),
	/** An unexpected exit */
	UNEXPECTED(90);
	
    /** The exit code */
	private int exitCode;
	
    /** 
     * Constructs an <code>ExitCodes</code> with the 
	 * underlying exit code.
     * @param exitCode The exit code
     */
	private ExitCodes(int exitCode) {
		setExitCode(exitCode);
	}
	
    /**
     * Returns the exit code.
     * @return The exit code.
     */
	public int getExitCode() {
		// This value is passed to WrapperManager.stop as the process exit status. The codes are
		// grouped by stage: 60s for IA config, 70s for logging, 80s for ports and Mule, 90 for
		// unexpected errors. Keep them distinct so each failure can be told apart.
		return exitCode;
	}

    /**
     * Sets the exit code.
     * @param exitCode The exit code
     */
	private void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
}
