/*
 * Logs each non-null exception passed to this listener as an error, with stack trace, on the
 * inherited logger.
 */
package com.telviro.integrationagent;

import java.beans.ExceptionListener;

public class LoggingExceptionListenerImpl extends IntegrationAgentObject implements ExceptionListener {
	public void exceptionThrown(final Exception e) {
		if (e != null) {
			getLogger().error(e.getMessage(), e);
		}
	}
}
