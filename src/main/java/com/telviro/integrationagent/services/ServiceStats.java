/*
 * Declares the read-only statistics for one service, which ServiceProxyImpl.getStats builds on
 * each call from its config, timestamps, counters, executor and queue manager.
 */
package com.telviro.integrationagent.services;

import com.telviro.integrationagent.config.ServiceConfig;

import java.net.URI;
import java.util.Date;
import java.util.Set;

/**
 * Represents the properties associated with service statistics.
 */
public interface ServiceStats
{
    URI getUrl();
    String getDomain();
    String getName();
    Set<ServiceConfig.ClientType> getClients();
    Date getStartTimestamp();
    RuntimeState getRuntimeState();
    Date getLastChangeTimestamp();
    /**
     * ServiceProxyImpl passes null here until its first processRequest call.
     */
    Date getLastRequestTimestamp();
    /**
     * The received count grows before the active check, so rejected requests count; the processed
     * count grows only after an execution returns.
     */
    long getReceivedRequestCount();
    long getProcessedRequestCount();
    long getProcessingRequestCount();
    long getInboundNormalQueueSize();
    long getInboundHighQueueSize();
    long getOutboundNormalQueueSize();
    long getOutboundHighQueueSize();
}
