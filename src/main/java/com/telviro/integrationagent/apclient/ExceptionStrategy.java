/*
 * Logs every exception it receives at error level, then stores that exception as the exception
 * payload of the current Mule request. Later steps handling the same request can then read the
 * failure and answer with it.
 */
package com.telviro.integrationagent.apclient;

import com.telviro.integrationagent.IntegrationAgentObject;

import java.beans.ExceptionListener;

import org.mule.impl.RequestContext;
import org.mule.impl.message.ExceptionPayload;

/**
 * Handles exceptions inside Mule instances.
 * 
 */
public class ExceptionStrategy extends IntegrationAgentObject implements ExceptionListener {
    /* (non-Javadoc)
     * @see java.beans.ExceptionListener#exceptionThrown(java.lang.Exception)
     */
    @Override
    public void exceptionThrown(Exception e) {
        getLogger().error(LogMessages.EXCEPTION_STRATEGY_ERROR.getLogMessage(), e);
        RequestContext.setExceptionPayload(new ExceptionPayload(e));
    }
}
