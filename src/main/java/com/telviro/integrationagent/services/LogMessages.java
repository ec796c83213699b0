/*
 * Holds each log text used by this package's service classes as an enum constant with a
 * java.text.MessageFormat pattern. getLogMessage fills the numbered placeholders from its
 * arguments in order. Callers such as ExceptionStrategy and GlobalServicePoolImpl pick a constant
 * and pass values in the order the pattern numbers them. Changing a pattern's placeholders
 * therefore means changing every call that formats that constant.
 */
package com.telviro.integrationagent.services;

import java.text.MessageFormat;

/**
 * This enum has the same simple name as the shared interface it implements, so that interface has
 * to be named in full here.
 */
public enum LogMessages
   implements com.telviro.integrationagent.log.LogMessages {

   /**
    * {2} receives the request text built by ExceptionStrategy's getRequest, which is either the
    * APXML message text or the message properties joined as name=value pairs.
    */
   EXCEPTION_STRATEGY_DISCARD_NOT_IMPLEMENTED("Integration Service ({0}, {1}) is discarding the following APXML message because it could not be processed: {2}"),
   EXCEPTION_STRATEGY_DISCARD_EXCEPTION("Integration Service ({0}, {1}) encountered an exception while discarding the following APXML message: {2}. Exception: {3}"),
   /**
    * The transient and timeout texts carry only the exception message and the request. For
    * example, ("Service suspended", "id=7") formats as "Service suspended Request: id=7".
    */
   EXCEPTION_STRATEGY_TRANSIENT("{0} Request: {1}"),
   EXCEPTION_STRATEGY_TIMEOUT("{0} Request: {1}"),
   /**
    * {2} receives a Throwable and {3} a RetryPolicy object, and MessageFormat prints both through
    * their toString.
    */
   EXCEPTION_STRATEGY_RETRIABLE("Integration Service ({0}, {1}) was unable to process a request due to a retriable exception: {2}. Retry policy: {3}. Request: {4}"),
   EXCEPTION_STRATEGY_UNEXPECTED("Integration Service ({0}, {1}) was unable to process a request due to an unexpected exception: {2}. Request: {3}"),
   
   LASTDITCH_EXCEPTION_BEGIN("The Integration Service generated an unexpected exception that was not handled internally."),
   LASTDITCH_EXCEPTION_IGNORE_NULL("The unexpected exception is null, so it will be ignored."),
   LASTDITCH_EXCEPTION_END("Successfully notified the health monitor of the unexpected service failure.  The service will continue running on a best-effort basis."),
   
   UNRECOGNIZED_RUNTIME_STATE("The runtime state {0} is unrecognized."),
   RUNTIME_STATE_INITIALIZING("The state of Integration Service ({0}, {1}) is being initialized to {2}."),
   RUNTIME_STATE_CHANGING("The state of Integration Service ({0}, {1}) is changing from {2} to {3}."),
   
   
   DOMAIN_HAS_DELIM("The event domain {0} contains the character {1}, which is not allowed."),
   NAME_HAS_DELIM("The Integration Service name {0} contains the character {1}, which is not allowed."),
   MALFORMED_SERVICE_ID("The Integration Service ID {0} is not well-formed; it must be of the form <domain>{1}<name> where <domain> and <name> are non-empty strings after trimming leading/trailing whitespace."),
   
   
   ENQUEUEING_OUTBOUND_APXML("The Integration Service ({0}, {1}) is enqueueing the following APXML message for delivery to xMatters: {2}"),
   ENQUEUEING_INBOUND_APXML("The Integration Service ({0}, {1}) is enqueueing the following APXML message for processing: {2}"),
   ENQUEUEING_INBOUND("The Integration Service ({0}, {1}) is enqueueing the following message for processing: {2}"),
   CHANGING_AGENT_CLIENT_ID("The Integration Service ({0}, {1}) is changing the agent_client_id of the following APXML message from {2} to {3}: {4}"),
   
   /**
    * {0} is the domain and {1} is the service name, passed as given to
    * GlobalServicePoolImpl.getService.
    */
   GLOBAL_SERVICE_POOL_LOOKUP_ALL_AGENTS_BEGIN("Determining if there is an active Integration Service ({0},{1}) on any Integration Agent..."),
   GLOBAL_SERVICE_POOL_LOOKUP_ONE_AGENT_BEGIN("Determining if there is an active Integration Service ({0},{1}) on Integration Agent {2}..."),
   GLOBAL_SERVICE_POOL_LOOKUP_SUCCESS("Lookup succeeded.  Found an active Integration Service on Integration Agent {0}."),
   GLOBAL_SERVICE_POOL_LOOKUP_FAILURE("Lookup failed.  Unable to find an active Integration Service."),
   GLOBAL_SERVICE_POOL_LOCAL_LOOKUP_BEGIN("Searching local Integration Agent {0}..."),
   GLOBAL_SERVICE_POOL_LOCAL_LOOKUP_FAILURE_NOT_ACTIVE("The local Integration Agent has the Integration Service, but it is not active."),
   GLOBAL_SERVICE_POOL_LOCAL_LOOKUP_FAILURE_NOT_FOUND("The local Integration Agent does not have the Integration Service."),
   GLOBAL_SERVICE_POOL_REMOTE_LOOKUP_ALL_AGENTS_BEGIN("Searching all remote Integration Agents..."),
   GLOBAL_SERVICE_POOL_REMOTE_LOOKUP_ONE_AGENT_BEGIN("Searching remote Integration Agents {0}..."),
   /**
    * {0} receives hits.size(), an int, which MessageFormat formats as a locale number. So 1500
    * candidates would print as "1,500" in an English locale.
    */
   GLOBAL_SERVICE_POOL_REMOTE_LOOKUP_SUCCESS("Lookup succeeded.  Randomly selecting an Integration Service from {0} candidates..."),

   NO_DATAMAP("Integration Service ({0},{1}) does not have a data map."),
   
   UNABLE_TO_STOP_JMS_RECEIVERS("Unable to stop the inbound APXML queues for Integration Service ({0},{1}) due to an exception."),
   UNABLE_TO_START_JMS_RECEIVERS("Unable to restart the inbound APXML queues for Integration Service ({0},{1}) due to an exception."),
   
   SERVICE_STATS_INVALID_INBOUND_NORMAL_QUEUE_SIZE("The normal priority inbound queue size {0} is invalid.  It must be a non-negative integer."),
   SERVICE_STATS_INVALID_INBOUND_HIGH_QUEUE_SIZE("The high priority inbound queue size {0} is invalid.  It must be a non-negative integer."),
   SERVICE_STATS_INVALID_OUTBOUND_NORMAL_QUEUE_SIZE("The normal priority outbound queue size {0} is invalid.  It must be a non-negative integer."),
   SERVICE_STATS_INVALID_OUTBOUND_HIGH_QUEUE_SIZE("The high priority outbound queue size {0} is invalid.  It must be a non-negative integer."),
   
   
   SERVICE_STARTUP_FAILURE                ("Failed to startup Integration Service ({0},{1}). Received the following exception: {2}"),
   SERVICE_RESUME_ENCOUNTERED_ERROR       ("An error was encountered while attempting to resume Integration Service ({0},{1}). Received the following exception: {2}"),
   SERVICE_INTERRUPT_ENCOUNTERED_ERROR    ("An error was encountered during interruption of Integration Service ({0},{1}). Received the following exception: {2}"),
   SERVICE_SHUTDOWN_ENCOUNTERED_ERROR     ("An error was encountered during shutdown of Integration Service ({0},{1}). Received the following exception: {2}"),
   SERVICE_SUSPEND_ENCOUNTERED_ERROR      ("An error was encountered during suspension of Integration Service ({0},{1}). Received the following exception: {2}"),
   SERVICE_SUSPENDED_INBOUND              ("A message was submitted while the Integration Service ({0},{1}) is suspended. The message is queued but no action will take place until the service is started."),
   SERVICE_UNEXPECTED_MESSAGE_PAYLOAD     ("Unrecognized message payload of type {0}.  The expected type is {1}.");
   
   
   /**
    * Set once for each constant by the constructor through the private setter and not changed
    * afterward.
    */
   private String logMessage;
   
   private LogMessages(String logMessage) {
      setLogMessage(logMessage);
   }

   @Override
   public String getLogMessage(Object... params) {
      // Each call parses the pattern again. A placeholder with no matching argument stays as
      // literal text, for example "{2}"; a null argument prints as "null"; extra arguments are
      // ignored. MessageFormat treats a single quote as an escape, so a literal apostrophe in any
      // pattern here must be written as two quotes.
      return MessageFormat.format(this.logMessage, params);
   }

   private void setLogMessage(String logMessage) {
      assert logMessage != null;
      this.logMessage = logMessage;
   }

}
