/*
 * Defines the message patterns logged by the logging and authentication interceptors; each
 * constant wraps one MessageFormat pattern, and getLogMessage substitutes its arguments into the
 * placeholders {0}, {1} and so on, in the order given.
 */
package com.telviro.integrationagent.interceptors;

import java.text.MessageFormat;

public enum LogMessages implements com.telviro.integrationagent.log.LogMessages
{
  /**
   * Arguments in order: component name, endpoint URI, remote address or source, and payload text.
   */
  LOGGING_INTERCEPTOR_BEFORE(
    "Component {0} has received the " +
    "following request from endpoint {1} and source {2}: {3}"),

  LOGGING_INTERCEPTOR_AFTER(
    "Component {0} has finished processing the request from endpoint {1}."),

  AUTHENTICATION_INTERCEPTOR_BEGIN(
    "Determining whether the " +
    "request to component {0} from endpoint {1} is allowed."),

  /**
   * The third argument is the exception message, which can be null and then prints as the word
   * null.
   */
  AUTHENTICATION_INTERCEPTOR_FAILURE(
    "The request to component {0} from endpoint {1} " +
    "was rejected with the following reason: {2}"),
  
  AUTHENTICATION_INTERCEPTOR_SUCCESS("The request is allowed."),
  
  /**
   * This text and the INTERNAL one mirror the test in AuthenticationInterceptor, which looks only
   * at whether a REMOTE_ADDR property is present.
   */
  AUTHENTICATION_INTERCEPTOR_EXTERNAL( 
    "The message is an external request because it has " + 
    "a REMOTE_ADDR key, so authentication is necessary."),

  AUTHENTICATION_INTERCEPTOR_NO_REMOTE_ADDR(
    "The message does not have a remote address."),

  AUTHENTICATION_INTERCEPTOR_REMOTE_ADDR(
    "The message has the following remote address: {0}"),

  AUTHENTICATION_INTERCEPTOR_TRANSFORMING(
    "The message must be transformed in order to " +
    "determine whether it specifies a password."),
  
  AUTHENTICATION_INTERCEPTOR_APXML( 
    "The message contains an APXML payload, so the value " +
    "of the apia_password token (if any), will be used as the password."),
  
  AUTHENTICATION_INTERCEPTOR_XML(
    "The message contains an XML payload, so the value " +
    "of the first apia_password element (if any), will be used as the password."),
  
  AUTHENTICATION_INTERCEPTOR_DATAMAP(
    "The message contains a datamap payload, so the value " +
    "of the apia_password parameter (if any), will be used as the password."),
  
  AUTHENTICATION_INTERCEPTOR_NO_PASSWORD(
    "The message does not have a password."),

  /**
   * AuthenticationInterceptor fills this placeholder with a fixed mask, not the password itself.
   */
  AUTHENTICATION_INTERCEPTOR_PASSWORD(
    "The message contains the following password: {0}"),
  
  AUTHENTICATION_INTERCEPTOR_INTERNAL(
    "The message is an internal request because it has no REMOTE_ADDR " + 
    "key, so no authentication is necessary.")
  ;
  
  private String logMessage;
  
  private LogMessages(String logMessage) { setLogMessage(logMessage); }
  /**
   * MessageFormat treats single quotes as escape characters, so any pattern added here must double
   * an apostrophe to print it.
   */
  public String getLogMessage(Object... params) {
    return MessageFormat.format(logMessage, params);
  }
  private void setLogMessage(String logMessage) {
    assert(logMessage != null);
    this.logMessage = logMessage; 
  }  
}
