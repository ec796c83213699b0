/*
 * Message patterns for rejected action-script elements, formatted with MessageFormat. In each
 * pattern {0} is the element's name and {1} its name attribute, which prints as null when the
 * attribute is absent.
 */
package com.telviro.integrationagent.legacy.scripts;

import java.text.MessageFormat;

public enum LogMessages implements
		com.telviro.integrationagent.log.LogMessages {
	NO_METHOD(
			"The {0} element with name attribute {1} must have a non-empty (after trimming leading/trailing whitespace), method attribute."), NOT_INPUT_ACTION(
			"The {0} element with name attribute {1} is not an <input-action> element."), NOT_RESPONSE_ACTION(
			"The {0} element with name attribute {1} is not a <response-action> element.");

	private String logMessage;

	private LogMessages(String logMessage) {
		this.setLogMessage(logMessage);
	}

	/**
	 * The params fill the placeholders in order.
	 */
	public String getLogMessage(Object... params) {
		return MessageFormat.format(this.logMessage, params);
	}

	private void setLogMessage(String logMessage) {
		assert (null != logMessage);
		this.logMessage = logMessage;
	}
}
