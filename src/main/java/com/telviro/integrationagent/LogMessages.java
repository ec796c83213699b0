/*
 * Holds the agent's log, error and mail texts as enum constants, each keeping one MessageFormat
 * pattern that the constructor stores. A caller picks a constant and calls getLogMessage with its
 * arguments, and MessageFormat fills the numbered placeholders {0}, {1} and so on by index at call
 * time. A doubled single quote in a pattern prints as one apostrophe. The stored pattern is the
 * constant's only state and is assigned once during class loading, so one constant can be shared
 * by any caller.
 */
package com.telviro.integrationagent;

import java.text.MessageFormat;

/**
 * The implemented interface has the same simple name as this enum, so it must be written fully
 * qualified; an import of it would clash with the enum's own name.
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages {

    /**
     * Patterns without placeholders, such as the first two here, ignore any arguments passed, so
     * getLogMessage() with no arguments returns the text unchanged.
     */
    MULE_MANAGER_STARTED("The Mule Manager has started."),

    MULE_MANAGER_STOPPING("The Mule Manager is stopping."),

    /**
     * MessageFormat prints a plain argument through its toString, so whatever object is passed for
     * {0} appears as its string form; a null argument prints as the text null.
     */
    APP_MODEL_INITIALIZING("The Mule application model {0} is initializing."),

    APP_MODEL_ALREADY_INITIALIZED("The Mule application model {0} has already been initialized."),

    APP_MODEL_INITIALIZED("The Mule application model {0} has initialized."),

    APP_MODEL_STOPPING("The Mule application model {0} is stopping."),

    APP_MODEL_STOPPED("The Mule application model {0} has stopped."),

    /**
     * The begin and end pair take the same single argument, so a caller can pass one value to both
     * and get matching start and finish lines.
     */
    INITIALIZING_AGENT_BEGIN("Starting to initialize Integration Agent using IA Config file {0}."),

    INITIALIZING_AGENT_END("Finished initializing Integration Agent using IA Config file {0}."),

    /**
     * A Number argument is formatted with the default locale's number format, so passing -1500
     * prints "(-1,500 milliseconds)" under an English locale; passing it as a String keeps the
     * digits as given.
     */
    NEGATIVE_SHUTDOWN_TIMEOUT("The shutdown timeout of ({0} milliseconds) must be >= 0, with 0 indicating no timeout."),

    START_JMS_BEGIN("Starting JMS broker."),

    START_JMS_END("Successfully started JMS broker."),

    STOP_JMS_BEGIN("Stopping JMS broker."),

    STOP_JMS_FAILURE("Unable to stop JMS broker because of an exception."),

    STOP_JMS_END("Successfully stopped JMS broker."),

    /**
     * With a timeout of 30000 passed as an Integer, this prints "a timeout of 30,000 milliseconds"
     * under an English locale, because MessageFormat groups the digits.
     */
    SHUTDOWN_BEGIN("Starting shutdown of Integration Agent components with a timeout of {0} milliseconds."),

    SHUTDOWN_APCLIENT_GATEWAY("Shutting down APClient gateway."),

    SHUTDOWN_HEARTBEAT("Sending final heartbeat, then shutting down heartbeat."),

    SHUTDOWN_MESSAGING("Shutting down message exchange."),

    /**
     * This text and SHUTDOWN_TIMEOUT both end by announcing an immediate shutdown; they differ in
     * that this one takes no argument while the timeout text needs the limit in {0}.
     */
    SHUTDOWN_FAILURE("Unable to finish shutdown of Integration Agent components because of an exception.  Immediate shutdown will commence."),

    SHUTDOWN_END("Finished shutdown of Integration Agent components."),

    SHUTDOWN_TIMEOUT("Unable to finish shutdown of Integration Agent components within the timeout of {0} milliseconds.  Immediate shutdown will commence."),

    CONFIGURING_AGENT_BEGIN("Starting to configure Integration Agent using IA Config located at {0}."),

    CONFIGURING_AGENT_CLIENT_AUTHENTICATOR("Setting the client authenticator to {0}."),

    CONFIGURING_AGENT_REQUEST_TIMEOUT("Setting the request timeout to {0} seconds."),

    CONFIGURING_AGENT_HEALTH_MONITOR("Configuring the health monitor."),

    /**
     * In MessageFormat a lone single quote starts a quoted section in which braces are literal, so
     * ''to'' is needed to print 'to'; with a single quote, {0} would be printed literally instead
     * of replaced.
     */
    CONFIGURING_AGENT_HEALTH_MONITOR_TO("Setting the ''to'' address to {0}."),

    CONFIGURING_AGENT_HEALTH_MONITOR_FROM("Setting the ''from'' address to {0}."),

    CONFIGURING_AGENT_HEALTH_MONITOR_SUBJECT("Setting the subject prefix to {0}."),

    CONFIGURING_AGENT_HEALTH_MONITOR_SERVER("Setting the SMTP server to {0}."),

    /**
     * Two arguments are read in order: {0} is the delay in seconds and {1} the attempt count, so
     * passing 30 and 5 prints "retry delay to 30 seconds and a maximum of 5 attempts".
     */
    CONFIGURING_AGENT_HEALTH_MONITOR_RETRY("Setting the retry delay to {0} seconds and a maximum of {1} attempts."),

    CONFIGURING_AGENT_HEALTH_MONITOR_ENABLE("Enabling the health monitor."),

    CONFIGURING_AGENT_HEALTH_MONITOR_DISABLE("Disabling the health monitor."),
    
    /**
     * This pattern and the next one end without a period, unlike most of their neighbours; output
     * carries exactly the text shown after {0} is filled.
     */
    CONFIGURING_AGENT_HEALTH_MONITOR_OUTBOUND_QUEUE_THRESHOLD("Setting the outbound queue size threshold to {0}"), 

    CONFIGURING_AGENT_HEALTH_MONITOR_OUTBOUND_QUEUE_POLLING_INTERVAL("Setting the polling interval on outbound queue to {0} seconds"),

    CONFIGURING_AGENT_ADMIN_GATEWAY("Configuring the IA Admin Web Service gateway."),

    /**
     * The KEEP and UPDATE texts here both take the gateway URL in {0}; KEEP states the URL that
     * stays in use, UPDATE the URL being set.
     */
    CONFIGURING_AGENT_ADMIN_GATEWAY_KEEP("The IA Admin Web Service gateway cannot be updated after the Integration Agent has started.  The gateway will remain at URL {0}."),

    CONFIGURING_AGENT_ADMIN_GATEWAY_UPDATE("Settings the IA Admin Web Service gateway to URL {0}."),

    CONFIGURING_AGENT_ADMIN_GATEWAY_FAILURE("Unable to create IA Admin Web Service gateway at URL {0} due to an unexpected error."),

    CONFIGURING_AGENT_APCLIENT_GATEWAY("Configuring the APClient gateway."),

    CONFIGURING_AGENT_APCLIENT_GATEWAY_UPDATE("Setting the APClient gateway to URL {0}."),

    CONFIGURING_AGENT_APCLIENT_GATEWAY_FAILURE("Unable to create APClient gateway at URL {0} due to an unexpected error."),

    CONFIGURING_AGENT_SERVICE_POOL("Configuring the global Integration Service pool."),

    CONFIGURING_AGENT_SERVICE_POOL_UPDATE("Setting the local Integration Agent ID to {0}."),

    CONFIGURING_AGENT_MESSAGE_EXCHANGER("Configuring the APXML message exchanger."),

    CONFIGURING_AGENT_GLOBAL_AUTH("Configuring the global authenticator."),

    /**
     * {0} is printed after "user" and {1} after "company", so swapping the arguments swaps the
     * words in the output without any error.
     */
    CONFIGURING_AGENT_MESSAGE_EXCHANGER_WSAUTH("Setting the Integration Agent to exchange APXML using Web Services user {0} from company {1}."),

    /**
     * The doubled quote prints "exchanger's"; a single quote here would swallow the placeholder
     * and the closing text up to the next quote.
     */
    CONFIGURING_AGENT_MESSAGE_EXCHANGER_INTERVAL("Setting the message exchanger''s polling interval to {0} seconds."),

    CONFIGURING_AGENT_HEARTBEAT("Configuring the heartbeats."),

    CONFIGURING_AGENT_HEARTBEAT_ID_UPDATE("Setting the Integration Agent ID to {0}."),

    CONFIGURING_AGENT_HEARTBEAT_ID_KEEP("The Integration Agent ID cannot be updated after the Integration Agent has started.  The ID will remain as {0}."),

    CONFIGURING_AGENT_HEARTBEAT_WSAUTH_UPDATE("Setting the Integration Agent to heartbeat using Web Services user {0} from company {1}."),

    CONFIGURING_AGENT_HEARTBEAT_INTERVAL_UPDATE("Setting the heartbeat interval to {0} seconds."),

    CONFIGURING_AGENT_PRIMARY_HEARTBEAT_URL("Setting the Integration Agent to heartbeat to the Primary xMatters Web Server at URL {0}."),

    CONFIGURING_AGENT_SECONDARY_HEARTBEAT_URL("Setting the Integration Agent to heartbeat to the Secondary xMatters Web Server at URL {0}."),

    CONFIGURING_AGENT_END("Finished configuring Integration Agent using IA Config located at {0}."),

    /**
     * Three arguments: {0} and {1} form the parenthesised pair naming the service and {2} is the
     * config file, in that order across the RELOADING_SERVICE family.
     */
    RELOADING_SERVICE_BEGIN("Starting to create, reload, or remove Integration Service ({0},{1}) based on the current IA Config file {2} and the currently installed Integration Services."),

    /**
     * RELOAD, CREATE, REMOVE and ERROR describe the four combinations of being in the config and
     * being installed, and each takes the same three arguments as RELOADING_SERVICE_BEGIN.
     */
    RELOADING_SERVICE_RELOAD("Integration Service ({0},{1}) is in the current IA Config located at {2} and installed, so it will be reloaded."),

    RELOADING_SERVICE_CREATE("Integration Service ({0},{1}) is in the current IA Config located at {2}, but is not installed, so it will be created."),

    RELOADING_SERVICE_REMOVE("Integration Service ({0},{1}) is not in the current IA Config located at {2}, but is installed, so it will be removed."),

    RELOADING_SERVICE_ERROR("Integration Service ({0},{1}) is not in the current IA Config located at {2} nor is it installed, so this is treated as an error."),

    RELOADING_SERVICE_END("Finished creating, reloading, or removing Integration Service ({0},{1}) based on the current IA Config file {2} and the previously installed Integration Services."),

    RELOADING_ALL_BEGIN("Starting to create, reload, and/or remove Integration Services based on the current IA Config file {0} and the currently installed Integration Services."),

    RELOADING_ALL_END("Finished creating, reloading, and/or removing Integration Services based on the current IA Config file {0} and the previously installed Integration Services."),

    PURGING_SERVICE_BEGIN("Starting to purge the inbound and outbound queues of Integration Service ({0},{1})."),

    PURGING_SERVICE_END("Finished purging the inbound and outbound queues of Integration Service ({0},{1})."),

    PURGING_ALL_BEGIN("Starting to purge all Integration Service inbound and outbound queues."),

    PURGING_ALL_END("Finished purging all Integration Service inbound and outbound queues."),

    /**
     * Like most service texts, this takes the two-part service name as {0} and {1}, printed inside
     * parentheses with a comma and no space between them.
     */
    UNABLE_TO_SUSPEND_BEFORE_REMOVE("The Integration Service ({0},{1}) could not be suspended before being removed from the Integration Agent."),

    RELOADING_SERVICE_FAILURE("Unable to reload Integration Service ({0},{1}) because of an exception."),

    SERVICE_DOES_NOT_SUPPORT_HTTP("Integration Service ({0},{1}) does not support HTTP requests."),

    /**
     * No placeholder is present, so this text is identical no matter how many services are
     * involved.
     */
    SHUTDOWN_SERVICES_SHUTDOWN_HEARTBEAT("Sending a heartbeat to notify xMatters Servers that at least one Integration Service is being shutdown."),

    CREATING_SERVICES_BEGIN("Starting to create the Integration Services defined in the current IA Config located at {0}."),

    /**
     * Four arguments: {0} and {1} name the service, {2} is the Service Config location and {3} the
     * gateway URL; SUCCESS below takes the same four.
     */
    CREATING_SERVICE("Creating Integration Service ({0},{1}) based on Service Config located at {2} and service gateway URL {3}."),

    CREATING_SERVICE_SUCCESS("Successfully created Integration Service ({0},{1}) based on Service Config located at {2} and service gateway URL {3}."),

    CREATING_SERVICES_END("Finished creating the Integration Services defined in the current IA Config located at {0}."),

    SHUTDOWN_SERVICES_BEGIN("Starting to shut down any Integration Services that are not in the current IA Config located at {0}."),

    SHUTDOWN_SERVICE("Shutting down Integration Service ({0},{1})."),

    SHUTDOWN_SERVICE_SUCCESS("Succesfully shut down Integration Service ({0},{1})."),

    SHUTDOWN_SERVICES_END("Finished shutting down Integration Services that are not in the current IA Config located at {0}."),

    REMOVING_SERVICES_BEGIN("Starting to remove all installed Integration Services."),

    REMOVING_SERVICE("Removing Integration Service ({0},{1}) by first suspending and interrupting it."),

    REMOVING_SERVICE_SUCCESS("Successfully removed Integration Service ({0},{1})."),

    REMOVING_SERVICES_END("Finishing removing all installed Integration Services."),

    /**
     * RELOADING_SERVICE and its SUCCESS text take the same four arguments as CREATING_SERVICE, so
     * one argument array can serve all four messages.
     */
    RELOADING_SERVICE("Reloading Integration Service ({0},{1}) with the current Service Config located at {2} and service gateway URL {3}."),

    RELOADING_SERVICE_SUCCESS("Successfully reloading Integration Service ({0},{1}) with the current Service Config located at {2} and service gateway URL {3}."),

    /**
     * A number passed for {0} is locale-formatted, so 0 prints "0" and -5000 prints "-5,000" under
     * an English locale.
     */
    NONPOSITIVE_REPEAT_INTERVAL("The repeat interval {0} must be positive."),

    APP_MODEL_NOT_INITIALIZED("This Mule application model {0} has not been initialized."),

    INITIALIZE_BEFORE_APP_MODEL("The object {0} must be initialized before the Mule application model."),

    /**
     * Three arguments are joined as {0}:{1}@{2}. A numeric argument such as 8080 passed as an
     * Integer prints "8,080" under an English locale, so a caller wanting raw digits must pass a
     * String.
     */
    COMMUNICATIONS_PROXY_SERVER("Integration Agent is currently configured to use the proxy server at {0}:{1}@{2}"),

    HEARTBEAT_CONNECTION_FAILURE("Unable to connect with the xMatters server; check the server and proxy configuration settings in the IAConfig.xml file."),

    /**
     * The interval text says non-negative while the timeout text below says positive, so 0 is
     * described as valid for an interval but not for a timeout.
     */
    HEARTBEAT_INVALID_INTERVAL("The heartbeat interval of {0} seconds is invalid.  The heartbeat interval must be a non-negative long integer."),

    HEARTBEAT_INVALID_TIMEOUT("The heartbeat timeout of {0} seconds is invalid.  The heartbeat timeout must be a positive long integer."),

    HEARTBEAT_SERVER_BEGIN("Sending heartbeats to {0} xMatters Web Servers."),

    HEARTBEAT_PRIMARY_SUCCESS("Successfully sent a heartbeat to primary xMatters Web Server {0}."),

    /**
     * {0} is the retry count already made, printed as a locale-formatted number when passed as
     * one.
     */
    HEARTBEAT_PRIMARY_FAILURE("Unable to successfully send a heartbeat to primary xMatters Web Servers.  {0} retries have been attempted."),

    /**
     * Two arguments: {0} is the retry limit reached and {1} the seconds the secondary servers will
     * be tried.
     */
    HEARTBEAT_FAILOVER_LIMIT("The maximum number of retry attempts, {0}, has occurred.  The Secondary xMatters Web Servers will now be contacted for {1} seconds."),

    /**
     * The two literals joined with + form one compile-time constant, so the constructor receives a
     * single pattern and the text is built only once.
     */
    HEARTBEAT_FAILOVER_INDEFINITE("The maximum number of retry attempts, {0}, has occurred.  Because the recovery-interval is 0, "
            + "the primary xMatters Web Servers will not be contacted until the Integration Agent is restarted or the iadmin reload all command is executed."),

    HEARTBEAT_SECONDARY_SUCCESS("Successfully sent a heartbeat to secondary xMatters Web Server {0}."),

    /**
     * RECOVERING and NOT_RECOVERING take the same {0} recovery interval; the caller chooses
     * between them, and the pattern only prints the value it is given.
     */
    HEARTBEAT_SECONDARY_FAILURE_RECOVERING("Unable to successfully send a heartbeat to secondary xMatters Web Servers.  Because the recovery-interval is {0} seconds, "
            + "the Integration Agent will attempt to recover by sending heartbeats to the primary xMatters Web Servers."),

    HEARTBEAT_SECONDARY_FAILURE_NOT_RECOVERING("Unable to successfully send a heartbeat to secondary xMatters Web Servers.  Because the recovery-interval is {0} seconds, "
            + "the Integration Agent will continue attempting to send heartbeats to the secondary xMatters Web Servers."),

    HEARTBEAT_FAILBACK_INTERVAL_EXPIRED("The heartbeat recovery interval of {0} seconds has passed.  The heartbeat will now retry the primary xMatters Web Servers."),

    HEARTBEAT_FAILED("The heartbeat failed because no primary or secondary xMatters Web Servers accepted a heartbeat."),

    HEARTBEAT_RECOVERED("The heartbeat has recovered after previously failing due to the acceptance of a heartbeat by xMatters Web Server {0}."),

    HEARTBEAT_BEGIN("Sending a heartbeat to xMatters Web Server {0}."),

    /**
     * {0} receives the whole SOAP text; braces inside an argument are printed as they are, because
     * only the pattern, not the arguments, is parsed for placeholders.
     */
    HEARTBEAT_REQUEST("Sent the following SOAP request: {0}"),

    HEARTBEAT_RESPONSE("Received the following SOAP response: {0}"),

    HEARTBEAT_SUCCESS("The xMatters Web Server accepted (at least partially), the heartbeat."),

    HEARTBEAT_FAILURE("The xMatters Web Server {0} is unavailable or completely rejected the heartbeat."),

    ENHANCED_HEARTBEAT_FAILURE("The xMatters Web Server {0} is unavailable or completely rejected the enhanced heartbeat request."),

    /**
     * The doubled quote prints "doesn't"; without it the quote would open a quoted section and
     * leave the rest of the sentence unformatted.
     */
    HEARTBEAT_FALLBACK("The server {0} doesn''t support the extended heartbeat. Falling back to the original heartbeat."),

    HEARTBEAT_RESPONSE_CHECKING("Checking if the xMatters Web Server accepted the entire registration request."),

    HEARTBEAT_CHECKING_ACCEPTED("The xMatters Server at {0} accepted the entire registration request."),

    HEARTBEAT_CHECKING_REJECTED("The xMatters Server returned the response {0}, which resulted in an exception."),

    /**
     * ALREADY_INITIALIZED takes the component in {0}, while ALREADY_CALLED below has no
     * placeholder and ignores any arguments.
     */
    ALREADY_INITIALIZED("This method must be called before the component {0} is initialized."),

    ALREADY_CALLED("This method must only be called once."),

    CANNOT_CHANGE_ADMIN_URL("The Integration Agent Admin Web Services gateway URL cannot be changed after the Mule application model has initialized."),

    NOT_SMTP_URL("The URL {0} is not an smtp:// URL."),

    /**
     * {0} is read as milliseconds here, while MAIL_SENDING_RETRY below reports seconds, so a
     * caller must convert units before passing a value.
     */
    NONPOSITIVE_RETRY_DELAY("The retry delay of {0} milliseconds must be positive."),

    MAIL_PROCESSING("Processing message in the outbound mail queue {0}."),

    MAIL_PROCESSING_SUCCESS("Successfully processed a message in the outbound mail queue {0}."),

    MAIL_PROCESSING_NO_PAYLOAD("Discarding message in the outbound mail queue {0} because it has no payload."),

    MAIL_PROCESSING_DISABLED("Discarding message in the outbound mail queue {0} because the mailer is disabled."),

    /**
     * Three arguments in order: subject {0}, recipients {1} and server {2}; the SUCCESS and
     * FAILURE texts below take the same three.
     */
    MAIL_SENDING("Attempting to send a message with subject {0} to recipient(s) {1} using server {2}."),

    MAIL_SENDING_SUCCESS("Successfully sent a message with subject {0} to recipient(s) {1} using server {2}."),

    MAIL_SENDING_FAILURE("Failed to send a message with subject {0} to recipient(s) {1} using server {2}.  Another attempt may be tried."),

    MAIL_SENDING_RETRY("An attempt will be made in {0} seconds to resend the message."),

    /**
     * Only the subject is printed here, so extra arguments such as recipients and server may be
     * passed and are ignored.
     */
    MAIL_SENDING_RETRIES_EXCEEDED("All attempts to send a message with subject {0} have failed.  The message is being discarded."),

    HEALTH_MONITOR_DISPATCHING("The Health Monitor is adding a message with subject {0} to the outbound mail queue {1}."),

    HEALTH_MONITOR_DISPATCHING_SUCCESS("The Health Monitor successfully added a message with subject {0} to the outbound mail queue {1}."),

    HEALTH_MONITOR_DISPATCHING_FAILURE("The Health Monitor failed to add a message with subject {0} to the outbound mail queue {1}."),

    /**
     * Subject texts without placeholders return their literal string; the matching BODY text
     * supplies the details.
     */
    HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_FAILURE_SUBJECT("WARNING: A primary heartbeat failed"),

    /**
     * Five arguments: a java.util.Date passed as {0} is formatted in the default locale's short
     * date and time style, and the \n\n escapes place blank lines before the stack trace in {4}.
     */
    HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_FAILURE_BODY("At {0}, Integration Agent {1} found that the primary xMatters Server {2} was unreachable due to the following error: {3}.\n\nStack trace:\n\n{4}"),

    HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_FAILURE_SUBJECT("WARNING: A secondary heartbeat failed"),

    HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_FAILURE_BODY("At {0}, Integration Agent {1} found that the secondary xMatters Server {2} was unreachable due to the following error: {3}.\n\nStack trace:\n\n{4}"),

    /**
     * The matching body takes {2} as seconds, where the text itself states that 0 means
     * indefinitely; the pattern prints whatever value is passed.
     */
    HEALTH_MONITOR_PRIMARY_HEARTBEATS_FAILED_SUBJECT("ERROR: Heartbeat failing over to secondary xMatters Server list"),

    HEALTH_MONITOR_PRIMARY_HEARTBEATS_FAILED_BODY("At {0}, Integration Agent {1} found that all primary xMatters Servers were unavailable. The Integration Agent will now attempt to contact one of the secondary xMatters Servers for up to {2} seconds (0 means indefinitely)."),

    HEALTH_MONITOR_SERVICE_REQUEST_FAILURE_SUBJECT("SERVICE REQUEST FAILURE: Integration Service ({0},{1})"),

    /**
     * Six arguments: {0} the agent, {1} and {2} the service pair, {3} the time, {4} the reason and
     * {5} the stack trace; literals joined with + form one pattern.
     */
    HEALTH_MONITOR_SERVICE_REQUEST_FAILURE_BODY("Integration Agent {0} was processing an Integration Service Request for Integration Service ({1}, {2}) at {3} when an unhandled exception occurred.\n\n"
            + "The reason given was: {4}\n\nStack trace:\n\n{5}"),

    /**
     * Placeholders are matched by index, not by position, so the body below can print {3} before
     * {1} while taking its arguments in the same order as the request failure body.
     */
    HEALTH_MONITOR_SERVICE_FAILURE_SUBJECT("SERVICE FAILURE: Integration Service ({0},{1})"),

    /**
     * The same six arguments as the service request failure body above.
     */
    HEALTH_MONITOR_SERVICE_FAILURE_BODY("Integration Agent {0} found at {3} that Integration Service ({1}, {2}) failed because of an unhandled exception.\n\n"
            + "The reason given was: {4}\n\nStack trace:\n\n{5}"),

    HEALTH_MONITOR_INPUT_QUEUE_SIZE_EXCEEDED_SUBJECT("WARNING: Outbound queue size exceeded threshold"),

    /**
     * Four arguments: time, agent, queue size and threshold. With 1200 and 1000 passed as numbers
     * the text reads "has 1,200 items, the configured threshold is 1,000" under an English locale.
     */
    HEALTH_MONITOR_INPUT_QUEUE_SIZE_EXCEEDED_BODY("At {0}, Integration Agent {1} detected that input queue size has exceeded the configured threshold. The queue has {2} items, the configured threshold is {3}"),

    HEALTH_MONITOR_INPUT_QUEUE_SIZE_REDUCED_SUBJECT("INFO: Outbound queue size reduced within threshold"),
    
    /**
     * The reduced text takes the same four arguments as the exceeded text above, so one argument
     * array can serve both.
     */
    HEALTH_MONITOR_INPUT_QUEUE_SIZE_REDUCED_BODY("At {0}, Integration Agent {1} detected that input queue size has been reduced to or below the configured threshold. The queue has {2} items, the configured threshold is {3}"),

    /**
     * Angle brackets are plain text to MessageFormat; only braces and single quotes are special,
     * so these element names print unchanged.
     */
    GENERIC_SERVICE_NO_ACTIONNAME("The request must contain an <actionName> element as the first child of <IntegrationServiceRequest>."),

    GENERIC_SERVICE_EMPTY_ACTIONNAME("The <actionName> element must contain a non-empty string."),

    /**
     * {0} is printed between "names" and the comma, so it receives the rejected action name.
     */
    GENERIC_SERVICE_RESERVED_ACTIONNAME("The <actionName> element names {0}, a script function that only the Integration Agent calls."),

    GENERIC_SERVICE_NO_PARAMS("The request must contain a <params> element as the second child of <IntegrationServiceRequest>."),

    GENERIC_SERVICE_NO_APXML("The request must contain an <apxml> element as the first child of <SubmitAPXML>."),

    /**
     * The doubled quote prints "request's"; the rest, including the class name and dots, is
     * literal.
     */
    GENERIC_SERVICE_MALFORMED_PARAMS("The request''s <params> element must be a java.util.Map serialized via XStream."),

    GENERIC_SERVICE_UNRECOGNIZED_JMS_MESSAGE("Unrecognized JMS message content: {0}"),

    GENERIC_SERVICE_UNRECOGNIZED_REQUEST_CONTENT("Unrecognized request content: {0}"),

    GENERIC_SERVICE_JAVASCRIPT_CALL("Calling JavaScript method {0}."),

    GENERIC_SERVICE_JAVASCRIPT_SUCCESS("The JavaScript method {0} returned an object of type {1}."),

    GENERIC_SERVICE_LEGACY_SCRIPT_CALL("Calling legacy Input/Response Action Script {0}."),

    GENERIC_SERVICE_LEGACY_SCRIPT_SUCCESS("The legacy Input/Response Action Script {0} completed and returned an object of type {1}."),

    GENERIC_SERVICE_LEGACY_CUSTOM_WS("Legacy Action Script does not support custom webservice calls."),

    GENERIC_SERVICE_PROCESS_APXML_NO_APIA_SOURCE("The APXML message {0} does not have an apia_source token.  All APXML messages must have an apia_source token before they can be processed."),

    /**
     * {0} is the type of the returned object, printed through its toString when a Class or String
     * is passed.
     */
    GENERIC_SERVICE_PROCESS_APXML_INVALID_RETURN("A non-null response of type {0} was returned.  When processing APXML, only APXMLMessage objects can be returned."),

    /**
     * Three arguments: attempt count {0}, last failure {1} and the message {2}; the SUCCESS text
     * below takes the same three in the same order.
     */
    GENERIC_SERVICE_DISCARD_BEGIN("Beginning discard processing for the following APXML message after {0} attempts to process failed, which last known failure {1}: {2}"),

    GENERIC_SERVICE_DISCARD_SUCCESS("Successfully completed discard message processing The following APXML message is being discarded after {0} attempts to process failed, which last known failure {1}: {2}"),

    GENERIC_SERVICE_DISCARD_NO_EXCEPTION("The exception that caused the APXML message with id {0} was not found, possibly due to the Integration Agent restarted after the exception occurred."),

    GENERIC_SERVICE_DISCARD_INVALID_RETURN("A non-null response of type {0} was returned.  When discarding APXML, only APXMLMessage objects can be returned."),

    /**
     * As with the heartbeat and exchanger pairs, the interval text allows 0 and the timeout text
     * requires a positive value.
     */
    APCLIENT_GATEWAY_INVALID_INTERVAL("The recovery interval of {0} seconds is invalid.  The recovery interval must be a non-negative long integer."),

    APCLIENT_GATEWAY_INVALID_TIMEOUT("The recovery timeout of {0} seconds is invalid.  The recovery timeout must be a positive long integer."),

    APCLIENT_GATEWAY_RECOVERY_IN_PROCESS("Previous APClient.bin submissions that failed are currently being recovered.  This submission will automatically be recovered once these previous APClient.bin submissions are recovered."),

    /**
     * The APXML and data map submission texts both take an identifier in {0} and its source in
     * {1}.
     */
    APCLIENT_GATEWAY_MESSAGE_SUBMISSION_BEGIN("Beginning to process APXML submission {0} from {1}."),

    APCLIENT_GATEWAY_DATAMAP_SUBMISSION_BEGIN("Beginning to process data map submission {0} from {1}."),

    APCLIENT_GATEWAY_RECOVERY_INPROGRESS("The Integration Agent is currently recovering previous APClient gateway requests.  New requests are only allowed once recovery has completed."),

    APCLIENT_GATEWAY_RESOLVING_TARGET("Determining the Integration Service that maps to agent_client_id {0}."),

    APCLIENT_GATEWAY_RESOLVED_TARGET("agent_client_id {0} maps to Integration Service ({1},{2})."),

    APCLIENT_GATEWAY_APPLYING_DATAMAP("Applying the data map for Integration Service ({0},{1})."),

    APCLIENT_GATEWAY_TRANSACTION_ID("Setting the resulting APXML message''s transaction ID to {0}."),

    APCLIENT_GATEWAY_SETTING_SOURCE("Setting source of APXML message to {0}."),

    APCLIENT_GATEWAY_APPLYING_CONSTANTS("Applying constants to the APXML message."),

    APCLIENT_GATEWAY_SENDING("Sending the following APXML message to Integration Service ({0},{1}): {2}"),

    APCLIENT_GATEWAY_SUBMISSION_SUCCESS("Successfully finished processing the APClient submission."),

    APCLIENT_GATEWAY_RECOVERY_BEGIN("Beginning periodic recovery of failed APClient submissions from directory {0}."),

    APCLIENT_GATEWAY_RECOVER_FILE("Recovering failed APClient submissions from file {0}."),

    APCLIENT_GATEWAY_RECOVERY_SUBMISSION_FAILURE("Unable to recover APClient submission {0} due to an exception.  The submission will be discarded and recovery of APClient submissions will continue."),

    /**
     * {0} receives the data map line as given, so a line containing braces prints them literally.
     */
    APCLIENT_GATEWAY_RECOVERY_TOO_FEW_TOKENS("The data map line {0} does not contain enough tokens.  At a minimum, the line must contain a transaction id and integration service name."),

    /**
     * The four lock texts each take the file in {0} and can be logged in order around one lock:
     * acquiring, acquired, releasing, released.
     */
    APCLIENT_GATEWAY_RECOVER_LOCK_ACQUIRING("Acquiring lock on file {0}."),

    APCLIENT_GATEWAY_RECOVER_LOCK_ACQUIRED("Successfully locked file {0}."),

    APCLIENT_GATEWAY_RECOVER_LOCK_RELEASING("Releasing lock on file {0}."),

    APCLIENT_GATEWAY_RECOVER_LOCK_RELEASED("Successfully released locked file {0}."),

    /**
     * SUCCESS and FAILURE both take the seconds until the next recovery attempt in {0}.
     */
    APCLIENT_GATEWAY_RECOVERY_SUCCESS("The recovery of failed APClient requests has completed.  The next recovery attempt will be in {0} seconds."),

    APCLIENT_GATEWAY_RECOVERY_FAILURE("The recovery of failed APClient requests encountered an unhandled exception.  The next recovery attempt will be in {0} seconds."),

    APCLIENT_GATEWAY_FAILED_OPEN_FILE("Failed to open file {0}. Error: {1}"),

    APCLIENT_GATEWAY_FAILED_WRITE_FILE("Failed to write to file {0}. Error: {1}"),

    /**
     * The only placeholder is {1}, so the error is read from the second argument; whatever is
     * passed first is not printed.
     */
    APCLIENT_GATEWAY_FAILED_ENDPOINT_REMOVAL("Failed removing endpoint during shutdown. Error: {1}"),

    /**
     * ''unknown'' prints 'unknown' and server''s prints server's, both with literal apostrophes.
     */
    MESSAGE_EXCHANGER_NO_CLIENT_IP("Unable to determine the server''s IP address for auditing web service calls to xMatters.  The exception was {0}.  Using value ''unknown''."),

    /**
     * Each INVALID text here names its allowed range in words: non-negative for retries and
     * intervals, positive for sizes and timeouts.
     */
    MESSAGE_EXCHANGER_INVALID_MAX_RETRIES("The maxRetries value {0} is invalid.  maxRetries must be a non-negative integer."),

    MESSAGE_EXCHANGER_INVALID_EXCHANGE_SIZE("The exchange size of {0} messages is invalid.  The exchange size must be a positive integer."),

    MESSAGE_EXCHANGER_INVALID_INTERVAL("The exchange interval of {0} seconds is invalid.  The exchange interval must be a non-negative long integer."),

    MESSAGE_EXCHANGER_INVALID_TIMEOUT("The exchange timeout of {0} seconds is invalid.  The exchange timeout must be a positive long integer."),

    MESSAGE_EXCHANGER_BEGIN("Beginning periodic APXML exchange."),

    MESSAGE_EXCHANGER_AP("Up to {0} messages will be exchanged with xMatters Web Server {1}."),

    MESSAGE_EXCHANGER_NO_AP("Messages will not be exchanged because there is no connecting xMatters Web Server."),

    MESSAGE_EXCHANGER_SUBMITTING_COUNT("Submitting {0} APXML messages."),

    MESSAGE_EXCHANGER_SUBMITTING("Submitting the following APXML message: {0}"),

    MESSAGE_EXCHANGER_SUBMITTED("Submitted APXML message {0} and received the following APXML response: {1}"),

    MESSAGE_EXCHANGER_RECEIVED_COUNT("Received {0} APXML messages."),

    MESSAGE_EXCHANGER_RECEIVED("Received the following APXML message: {0}"),

    /**
     * Four arguments: message {0}, error response {1}, maximum retries {2} and the next retry
     * number {3}.
     */
    MESSAGE_EXCHANGER_RETRY("Submission of the APXML message {0} resulted in the APXML error response {1}.  The submission will be retried up to {2} times.  The next submission attempt will be retry {3}."),

    MESSAGE_EXCHANGER_THROTTLE_EXCEEDED("Submission of the APXML message {0} resulted in the APXML error response {1}.  The submission will be retried."),

    /**
     * Three arguments, where {2} is the maximum retry count reached, printed as a locale-formatted
     * number when passed as one.
     */
    MESSAGE_EXCHANGER_NO_RETRY("Submission of the APXML message {0} resulted in the APXML error response {1}.  The maximum number ({2}) of retries has occurred.  The error response will be sent to the targeted Integration Service for response action scripting."),

    MESSAGE_EXCHANGER_SUCCESS("The APXML exchange completed without any exceptions.  The next occurrence will be in {0} seconds."),

    MESSAGE_EXCHANGER_FAILURE("The APXML exchange completed with an exception.  The next occurrence will be in {0} seconds."),

    HEARTBEAT_MANAGER_INVALID_PRIMARY_RETRY_ATTEMPTS("The primary retry attempts value of {0} is invalid.  The primary retry attempts value must be a non-negative integer."),

    HEARTBEAT_MANAGER_INVALID_RECOVERY_INTERVAL("The recovery interval value of {0} is invalid.  The recovery interval value must be a non-negative integer representing seconds."),
    
    /**
     * EXCEEDED and REDUCED take the same three arguments: agent {0}, queue size {1} and threshold
     * {2}.
     */
    MESSAGE_EXCHANGER_INPUT_QUEUE_SIZE_EXCEEDED("The input queue size of the {0} Integration Agent has exceeded the configured threshold. The queue has {1} items, the configured threshold is {2}"),
    
    MESSAGE_EXCHANGER_INPUT_QUEUE_SIZE_REDUCED("The input queue size of the {0} Integration Agent has been reduced below the configured threshold. The queue has {1} items, the configured threshold is {2}"),

    MESSAGE_EXCHANGER_ERR_GETQUEUESIZE("Error {0} occured while getting the queue size"),

    MESSAGE_EXCHANGER_GETQUEUESIZE("Current outbound queue size is {0}"),

    /**
     * Six arguments: service {0}, domain {1}, then the four queue sizes in the order inbound
     * normal, inbound high, outbound normal, outbound high.
     */
    MESSAGE_EXCHANGER_GETQUEUESIZE_BYSERVICE("Current queue sizes for service:{0} of domain:{1} are: inbound_normal:{2} inbound_high:{3} outbound_normal:{4} outbound_high:{5}"),

    HEALTH_MONITOR_INVALID_INTERVAL("The outbound queue polling interval of {0} seconds is invalid.  The polling interval must be a non-negative long integer."),

    HEALTH_MONITOR_INVALID_TIMEOUT("The outbound queue polling timeout of {0} seconds is invalid.  The polling timeout must be a positive long integer."),

    HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_CONNECTED_SUBJECT("WARNING: xMatters Integration Agent {0} primary heartbeat partially succeeded."),

    /**
     * Four arguments; the literals joined with + become one constant pattern, so the spaces at the
     * ends of the pieces are what keep the sentences apart.
     */
    HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_CONNECTED_BODY("At {0}, A connection was made between Integration Agent {1} and primary xMatters Web Server {2}, but the heartbeat generated the following error: {3}. "
                    + "The Integration Agent will continue to send heartbeats to " + "the primary servers, but Integration Agent functionality may be limited until "
                    + "the heartbeat is fully accepted. A notification will be sent when the heartbeat is fully accepted. "
                    + "Consult the Integration Agent log for further details."),

    HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_CONNECTED_SUBJECT("WARNING: xMatters Integration Agent {0} failover to secondary heartbeat partially succeeded."),

    /**
     * Five arguments, where {4} is the retry period in seconds; the text states that 0 means
     * indefinitely, and the pattern prints the value as given.
     */
    HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_CONNECTED_BODY("At {0}, No connection could be made between Integration Agent {1} and any of the primary xMatters Web Servers. A connection was made to secondary xMatters Web Server {2}, but the heartbeat generated the following error: {3}. "
                    + "The Integration Agent will continue to send heartbeats to the secondary servers, but Integration Agent functionality may be limited until the heartbeat is fully accepted. "
                    + "A heartbeat to the primary servers will be reattempted every {4} seconds (0 indicates indefinitely), or if the secondary heartbeat fails. "
                    + "A notification will be sent when the primary heartbeat recovers or the secondary heartbeat is fully accepted. "
                    + "Consult the Integration Agent log for further details."),

    HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_ACCEPTED_SUBJECT("INFO: xMatters Integration Agent {0} primary heartbeat succeeded."),

    HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_ACCEPTED_BODY("At {0}, Integration Agent {1} successfully sent a fully accepted heartbeat to primary xMatters Web Server {2}. The Integration Agent is fully functional. A notification will be sent if the heartbeat status changes."),

    HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_ACCEPTED_SUBJECT("WARNING: xMatters Integration Agent {0} failover to secondary heartbeat succeeded."),

    /**
     * Four arguments; the retry period moves to {3} here because this body has no error argument.
     */
    HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_ACCEPTED_BODY("At {0}, No connection could be made between Integration Agent {1} and any of the primary xMatters Web Servers. "
                    + "The heartbeat was fully accepted by secondary xMatters Web Server {2}. The Integration Agent is fully functional in failover mode. "
                    + "The Integration Agent will continue to send heartbeats to the secondary servers. A heartbeat to the primary servers will be reattempted "
                    + "every {3} seconds (0 indicates indefinitely), or if the secondary heartbeat fails. A notification will be sent when the primary heartbeat recovers."),

    HEALTH_MONITOR_SERVER_HEARTBEAT_FAILED_SUBJECT("ERROR: xMatters integration agent {0} heartbeat failed."),

    /**
     * Two arguments only, the time and the agent, since no server accepted the heartbeat.
     */
    HEALTH_MONITOR_SERVER_HEARTBEAT_FAILED_BODY("At {0}, No connection could be made between Integration Agent {1} and any "
                    + "of the primary or secondary xMatters Web Servers. The Integration Agent will continue sending heartbeats, and a notification will be "
                    + "sent when the heartbeat recovers."),

    /**
     * {0} names the timer whose task failed.
     */
    HEALTH_MONITOR_PERIODIC_TASK_EXCEPTION("The {0} internal event timer encountered an unexpected error, but will continue to operate.  If this error persists, please consult xMatters support."),

    HEALTH_MONITOR_IA_FAILURE("The integration agent has encountered a severe, unexpected failure and will be restarted."),

    /**
     * {0} is the previous status and {1} the new one, each printed through its toString.
     */
    HEARTBEAT_UPDATE_CURRENT_STATUS("Current heartbeat status is changed from {0} to {1}"),

    HEARTBEAT_UNEXPECTED_ERROR("Unexpected error encountered during heartbeat"),

    /**
     * The three gateway texts share {0} as the URL: connecting, connected and failure.
     */
    GATEWAY_CONNECT("Connecting gateway to URL {0}."),

    GATEWAY_CONNECT_SUCCESS("Successfully connected gateway to URL {0}."),

    GATEWAY_CONNECT_FAILURE("Unable to connect gateway to URL {0}."),

    /**
     * Three arguments: setting name {0}, the value received {1} and the default used {2}.
     */
    MESSAGE_EXCHANGER_INVALID_FORMAT("Expecting the setting {0} as an integer. Received {1} instead. Using the default {2}."),

    MESSAGE_EXCHANGER_INVALID_CONF("The configuration {0} is not mapped to an internal setting. Newer server?"),

    /**
     * The pattern ends with a space after {0}, which is kept in the output.
     */
    MESSAGE_EXCHANGER_CONFIGURATION("Configuration: {0} "),

    CONFIGURATION_MANAGER_TRANSITION_FROM_QUIET_TO_BUSY("transition from QUIET to BUSY state"),

    /**
     * The semicolon ends the constant list; fields and methods must follow it.
     */
    CONFIGURATION_MANAGER_TRANSITION_FROM_BUSY_TO_QUIET("transition from BUSY to QUIET state");

    /**
     * Holds the pattern given to the constructor; it is read on every getLogMessage call and has
     * no other assignment besides the constructor's.
     */
    private String logMessage;

    /**
     * Enum constructors run once per constant when the class loads, so each pattern is stored
     * before any caller can reach a constant.
     */
    private LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }

    /**
     * Implements the interface method; each call formats the stored pattern with the given
     * arguments and returns a new string.
     */
    @Override
    public String getLogMessage(Object... params) {
        // The static MessageFormat.format parses the pattern on every call, using the default
        // locale. A placeholder with no matching argument stays literal, so APP_MODEL_INITIALIZING
        // formatted with no arguments returns its text with "{0}" still in it.
        return MessageFormat.format(logMessage, params);
    }

    /**
     * Called only from the constructor; being private, nothing outside the enum can replace a
     * constant's pattern.
     */
    private void setLogMessage(String s) {
        // The assertion runs only when assertions are enabled; every constant passes a string
        // literal, so it never fails for the constants defined here.
        assert s != null;
        logMessage = s;
    }

}
