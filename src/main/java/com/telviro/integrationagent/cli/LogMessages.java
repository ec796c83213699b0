/*
 * Holds the fixed text of each message the administration command line prints or logs, with each
 * constant wrapping one MessageFormat pattern. Callers pick a constant and call getLogMessage with
 * the values for its numbered placeholders, which are filled in order. The usage line, the error
 * texts, the indented status report and the settings report all come from here. Because
 * MessageFormat parses the text, a single quote in any pattern would start a quoted section rather
 * than print, so a literal apostrophe must be doubled.
 */
package com.telviro.integrationagent.cli;

import java.text.MessageFormat;

public enum LogMessages implements com.telviro.integrationagent.log.LogMessages
{
    /**
     * In this text, reload and purge are each followed by an optional target, either the word all
     * or a domain followed by a service name.
     */
    HOW_TO_USE("Usage: iadmin get-status|display-settings|suspend|suspend-now|resume|reload "
                    + "[all|<domain> <name>]|purge [all|<domain> <name>]"),
    INVOCATION_EXCEPTION("The command could not be executed because of the following problem:"),
    CONSULT_LOG("Consult the log file for further details."),
    /**
     * Given 45, getLogMessage yields "Returning exit code 45."; larger numbers get locale
     * grouping, so 1234 becomes 1,234 in an English locale.
     */
    RETURNING_RESPONSE("Returning exit code {0}."),
    CONFIG_NOT_SPECIFIED("No path to the IA Config file was specified."),
    CONFIG_PARSE_BEGIN("Beginning to parse the IA Config file located at {0}."),
    CONFIG_PARSE_END("Successfully parsed the IA Config file located at {0}."),
    CONFIG_EXCEPTION("The IA Config file located at {0} could not be parsed because of the following problem:"),
    NO_COMMAND("No command was specified."),
    UNKNOWN_COMMAND("An unrecognized command was specified: {0}"),
    TOO_MANY_PARAMETERS("Too many parameters were specified for the {0} command."),
    TOO_FEW_PARAMETERS("Too few parameters were specified for the {0} command."),
    INCOMPLETE_SERVICE_SPECIFICATION("The Integration Service must be identified by an domain and a name."),
    RESPONSE_NOT_OMELEMENT("The response object is not an OMElement."),
    GET_STATUS_VERSION("Version: {0}"),
    GET_STATUS_RELEASE_DATE("Release date: {0}"),
    GET_STATUS_AGENT_START_TIMESTAMP("Agent started: {0}"),
    GET_STATUS_AGENT_ID("Agent ID: {0}"),
    GET_STATUS_SERVICES("Integration Services:"),
    /**
     * The leading tabs nest each service field under its domain line in the status report: one tab
     * for the domain, two for the fields of each service.
     */
    GET_STATUS_SERVICE_DOMAIN("\tEvent domain: {0}"),
    GET_STATUS_SERVICE_NAME("\t\tName: {0}"),
    GET_STATUS_SERVICE_CLIENTS("\t\tClients: {0}"),
    GET_STATUS_SERVICE_START_TIMESTAMP("\t\tStarted: {0}"),
    GET_STATUS_SERVICE_LAST_REQUEST_TIMESTAMP("\t\tLast request: {0}"),
    GET_STATUS_SERVICE_STATUS("\t\tStatus: {0}"),
    GET_STATUS_SERVICE_URL("\t\tURL: {0}"),
    GET_STATUS_SERVICE_PROCESSING_REQUEST_COUNT("\t\tPending request count: {0}"),
    GET_STATUS_INBOUND_NORMAL_QUEUE_SIZE("\t\tNormal priority inbound APXML queue size: {0}"),
    GET_STATUS_INBOUND_HIGH_QUEUE_SIZE("\t\tHigh priority inbound APXML queue size: {0}"),
    GET_STATUS_OUTBOUND_NORMAL_QUEUE_SIZE("\t\tNormal priority outbound APXML queue size: {0}"),
    GET_STATUS_OUTBOUND_HIGH_QUEUE_SIZE("\t\tHigh priority outbound APXML queue size: {0}"),
    GET_STATUS_TELVIRO_SERVERS("xMatters Servers:"),
    GET_STATUS_SERVER_URL("\tURL: {0}"),
    GET_STATUS_SERVER_STATUS("\tConnectivity status: {0}"),
    GET_STATUS_LAST_HEARTBEAT_TIMESTAMP("\tLast heartbeat attempt: {0}"),
    /**
     * Has no placeholder, so it is returned unchanged whatever values are passed.
     */
    GET_STATUS_NONE("none"),
    DISPLAY_SETTINGS_IA_CONFIG_FILE("IA Config file: {0}"),
    DISPLAY_SETTINGS_AGENT_ID("Agent ID: {0}"),
    DISPLAY_SETTINGS_ADMIN_URL("Admin URL: {0}"),
    DISPLAY_SETTINGS_SERVICE_URL("Service URL: {0}"),
    DISPLAY_SETTINGS_HEARTBEAT_INTERVAL("Heartbeat interval (seconds): {0}"),
    DISPLAY_SETTINGS_REQUEST_TIMEOUT("Request timeout (seconds): {0}"),
    DISPLAY_SETTINGS_SMTP_URL("SMTP URL: {0}"),
    DISPLAY_SETTINGS_EMERGENCY_CONTACT("Emergency contact:"),
    DISPLAY_SETTINGS_EMERGENCY_CONTACT_ENABLED("\tEnabled? {0}"),
    DISPLAY_SETTINGS_EMERGENCY_CONTACT_TO("\tTo: {0}"),
    DISPLAY_SETTINGS_EMERGENCY_CONTACT_FROM("\tFrom: {0}"),
    DISPLAY_SETTINGS_EMERGENCY_CONTACT_SUBJECT("\tSubject: {0}"),
    DISPLAY_SETTINGS_SERVICE_CONFIGS("Loaded Service Config files:"),
    DISPLAY_SETTINGS_SERVICE_CONFIG_FILE("\tLocation: {0}"),
    DISPLAY_SETTINGS_PRIMARY_SERVER_URLS("xMatters Primary Servers:"),
    DISPLAY_SETTINGS_SECONDARY_SERVER_URLS("xMatters Secondary Servers:"),
    DISPLAY_SETTINGS_SERVER_URL("\tURL: {0}"),
    DISPLAY_SETTINGS_CLIENT_IPS("Allowed client IPs:"),
    DISPLAY_SETTINGS_CLIENT_IP("\tIP Mask: {0}"),
    /**
     * Takes three values in order: {0} and {1} identify the service, and {2} is the pending
     * request count.
     */
    SUSPEND_SUCCESS("Successfully suspended Integration Service ({0},{1}).  The service has {2} pending requests."),
    SUSPEND_ALL_SUCCESS("Successfully suspended all active Integration Services.  "
                    + "Over all services, there are {0} pending requests."),
    SUSPEND_NOW_SUCCESS("Successfully suspended Integration Service ({0},{1}) and "
                    + "interrupted its pending requests.  The service has {2} pending requests, which should end soon."),
    SUSPEND_NOW_ALL_SUCCESS("Successfully suspended all active Integration Services and "
                    + "interrupted all pending requests.  Over all services, there are {0} pending requests, "
                    + "which should end soon."),
    RESUME_SUCCESS("Successfully resumed Integration Service ({0},{1})."),
    RESUME_ALL_SUCCESS("Successfully resumed all suspended Integration Services."),
    PURGE_SUCCESS("Successfully purged the inbound and outbound queues of " + "Integration Service ({0},{1})."),
    PURGE_ALL_SUCCESS("Successfully purged all Integration Service inbound and outbound queues."),
    /**
     * {0} is the number of seconds waited before giving up.
     */
    LAUNCH_ACTIVEMQ_TIMEOUT("Timed out after {0} seconds while waiting for ActiveMQ to launch.  "
                    + "This is likely due to a conflict with a running Integration Agent.  "
                    + "Try re-issuing the command.");


    /**
     * The raw pattern, kept unformatted so each call can fill in fresh values.
     */
    private String logMessage;


    LogMessages(String logMessage)
    {
        setLogMessage(logMessage);
    }


    @Override
    /**
     * See {@link com.telviro.integrationagent.log.LogMessages}
     */
    public String getLogMessage(Object... params)
    {
        // If fewer values are passed than the pattern names, MessageFormat leaves the unmatched
        // placeholder, such as {1}, in the output; extra values are ignored.
        return MessageFormat.format(logMessage, params);
    }


    private void setLogMessage(String logMessage)
    {
        // This check runs only when assertions are enabled with -ea; otherwise a null pattern is
        // stored and fails only when it is first formatted.
        assert logMessage != null;
        this.logMessage = logMessage;
    }
}
