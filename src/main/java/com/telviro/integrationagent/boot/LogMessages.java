package com.telviro.integrationagent.boot;

import java.text.MessageFormat;

/**
 * The possible logging messages of the bootstrap
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages {
    /** Begin the Integration Agent startup process */
    IA_BOOTSTRAP_BEGIN("Beginning Integration Agent bootstrap process."),
    /** Configure Integration Agent logging */
    IA_BOOTSTRAP_LOGGING("Configuring Integration Agent logging using properties located at {0}."),
    /** Include JacoZoom since this is a Windows-based Integration Agent. */
    IA_BOOTSTRAP_INCLUDE_JACOZOOM("Loading JacoZoom since this is a Windows-based Integration Agent."),
    /** Exclude JacoZoom since this is not a Windows-based Integration Agent. */
    IA_BOOTSTRAP_EXCLUDE_JACOZOOM("Ignoring JacoZoom since this is not a Windows-based Integration Agent."),
    /** Validate the Integration Agent Config */
    IA_BOOTSTRAP_IACONFIG("Validating IA Config file located at {0}."),
    /** Verify Port Availability **/
    IA_BOOTSTRAP_VERIFY_PORT("Verifying that port {0} is available."),
    /** Startup completed successfully */
    IA_BOOTSTRAP_END("Successfully completed Integration Agent bootstrap process.  Integration Agent is running."),
    /** Starting the Mule container */
    IA_BOOTSTRAP_STARTING_MULE("Starting Mule with config located at {0}."),
    /** Started the Mule container  */
    IA_BOOTSTRAP_MULE_STARTED("Successfully started Mule with config located at {0}."),
    /** IA Config was missing */
    IA_CONFIG_MISSING("Unable to find IA Config file located at  {0}."),
    /** IA Config was not readable */
    IA_CONFIG_UREADABLE("Unable to read IA Config file located at {0}.  Reason: {1}"),
    /** IA Config is malformed */
    IA_CONFIG_MALFORMED("Malformed IA config file located at {0}.  Reason: {1}"),
    /** Logging config missing */
    LOGGING_CONFIG_MISSING("Unable to find the logging config file located at {0}."),
    /** Logging config invalid */
    LOGGING_CONFIG_MALFORMED("Malformed logging config file located at {0}.  Reason: {1}"),
    /** IA Admin Gateway port {0} is unavailable */
    ADMIN_PORT_UNAVAILABLE("The IA Admin Gateway port {0} is unavailable.  Reason: {1}"),
    /** IA APClient Gateway port {0} is unavailable */
    APCLIENT_PORT_UNAVAILABLE("The IA APClient Gateway port {0} is unavailable, which may be due to an existing Java Client or IA installation.  Reason: {1}"),
    /** IA Service Gateway port {0} is unavailable */
    SERVICE_PORT_UNAVAILABLE("The IA Service Gateway port {0} is unavailable.  Reason: {1}"),
    /** IA Service Gateway port and Admin Gateway port are the same */
    SERVICE_ADMIN_PORT_SAME("The IA Service Gateway Port ({0}) and the Admin Service Gateway Port ({1}) are set to the same value. This is not allowed. Please change in your IAConfig.xml file."),
    /** Mule config contains an error */
    MULE_CONFIG_ERROR("The Mule configuration located at {0} contains an error.  Reason: {1}"),
    /** Error while starting Mule */
    MULE_STARTUP_ERROR("The Mule server could not be started because an error of type {0} occurred.  Reason: {1}"),
    /** Mule took too long to start */
    MULE_TIMEOUT_ERROR("Exit code {0}: The Mule server took longer than {1} seconds to start.  This may be indicative of an error or simply an overloaded server; if the latter, try increasing the maxStartMainWait property in wrapper.conf."),
    /** Unexpected bootstrap error */
    UNEXPECTED("Exit code {0}: An unexpected error of type {1} occurred.  Reason: {2}"),
    /**
     * The semicolon ends the constant list and must stay before the fields. Each pattern's {n}
     * placeholders set how many params getLogMessage expects; UNEXPECTED, for example, takes the
     * exit code, the type and the reason.
     */
    ;

    private String logMessage;

    LogMessages( String logMessage ) {
        setLogMessage( logMessage );
    }

    /**
     * Get the log message for printing or logging.
     *
     * @param params the values substituted into the message placeholders
     * @return the formatted message
     */
    @Override
    public String getLogMessage( Object... params ) {
        // MessageFormat treats a single quote as an escape, so a pattern that needs an apostrophe
        // must write it twice. Numeric params are formatted for the default locale: port 8081
        // passed as an Integer prints as "8,081" in an English locale. A placeholder with no
        // matching param stays in the text as "{1}", and extra params are ignored.
        return MessageFormat.format( logMessage, params );
    }

    /**
     * Set the logMessage in the enum.
     *
     * @param logMessage the message pattern
     */
    private void setLogMessage( String logMessage ) {
        // Checked only when assertions are enabled. Without it, a null pattern would fail later
        // inside MessageFormat.
        assert (logMessage != null);
        this.logMessage = logMessage;
    }
}
