/*
 * Holds the message patterns that the retry and delay policies format into their toString
 * descriptions; each constant keeps one MessageFormat pattern, and getLogMessage fills its
 * numbered placeholders with the given arguments in order.
 */
package com.telviro.integrationagent.exceptions.retriable;

import java.text.MessageFormat;

public enum LogMessages implements com.telviro.integrationagent.log.LogMessages  {

  MAX_ATTEMPT_RETRY_POLICY("Up to {0} attempts, {1}"),
  MAX_TIME_RETRY_POLICY("Up to {0} seconds, {1}"),
  FIXED_DELAY_POLICY("{0} seconds between attempts"),
  EXPONENTIAL_DELAY_POLICY(
    "{0} seconds after first attempt, " +
    "increasing by {1}x for each additional attempt up to {2} seconds");

  private String logMessage;

  private LogMessages(String logMessage) {
    setLogMessage(logMessage);
  }

  public String getLogMessage(Object... params) {
    return MessageFormat.format(logMessage, params);
  }

  private void setLogMessage(String logMessage) {
    this.logMessage = logMessage;
  }
}
