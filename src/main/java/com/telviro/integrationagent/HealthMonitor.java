package com.telviro.integrationagent;

import com.telviro.integrationagent.services.ServiceProxy;

import java.net.URI;
import java.util.Date;

/**
 * Every event report below ends up as a notification. Because this type also extends
 * ConfiguredMailer, the same object carries the mail settings used to send those notifications.
 */
public interface HealthMonitor extends ConfiguredMailer, PeriodicComponent {
    /**
     * Unique ID of the agent being used for event notifications.
     *
     * @param agentId String. Cannot be null, empty or contain only white
     * space.
     *
     * @throws NullArgumentException if {@code agentId} is null
     * @throws IllegalArgumentException if {@code agentId} is empty or
     * contains only white space.
     */
    void setAgentId(String agentId);

    /**
     * Notify health monitor that a request to a service has failed.
     *
     * @param proxy service proxy whose request failed. Must not be null.
     * @param timestamp date/time of the failure. Must not be
     * null.
     * @param cause Throwable object describing the cause of the failure.
     * Must not be null.
     *
     * @throws NullArgumentException if {@code proxy} is null.
     * @throws NullArgumentException if {@code timestamp} is null.
     * @throws NullArgumentException if {@code cause} is null.
     */
    void serviceRequestFailed(ServiceProxy proxy, Date timestamp, Throwable cause);
    
    /**
     * Notify health monitor that a service has failed.
     *
     * @param proxy service proxy that failed. Must not be null.
     * @param timestamp date/time of the failure. Must not be
     * null.
     * @param cause Throwable object describing the cause of the failure.
     * Must not be null.
     *
     * @throws NullArgumentException if {@code proxy} is null.
     * @throws NullArgumentException if {@code timestamp} is null.
     * @throws NullArgumentException if {@code cause} is null.
     */
    void serviceFailed(ServiceProxy proxy, Date timestamp, Throwable cause);

    /**
     * Sets the outbound queue size threshold. If the queue size
     * exceeds this value at any polling interval, an email message will
     * be sent.
     *
     * @param outboundQueueThreshold outbound queue size threshold. If set
     * to 0, an email message will be sent for every outbound queue polling
     * interval that finds 1 or more messages.
     */
    void setOutboundQueueThreshold(long outboundQueueThreshold);

    /**
     * Sets the interval at which the outbound queue is polled in order to
     * determine whether threshold has been exceeded or reduced.
     *
     * @param outboundQueuePollingInterval interval in seconds at which
     * the input queue is polled for a change in size. Must be >= 0.
     *
     * @throws IllegalArgumentException if {@code outboundQueuePollingInterval}
     * < 0.
     */
    void setOutboundQueuePollingInterval(long outboundQueuePollingInterval);

    /**
     * Notify health monitor that heartbeat communication with the primary web
     * service failed.
     *
     * @param url URL of the primary web service. Must not be null.
     * @param timestamp date/time of the heartbeat failure. Must not be
     * null.
     * @param cause Throwable object describing the cause of the failure.
     * Must not be null.
     */
    void primaryServerHeartbeatConnected(URI url, Date timestamp, Throwable cause);

    /**
     * Notify health monitor that the primary web service accepted a
     * heartbeat.
     *
     * @param url URL of the primary web service. Must not be null.
     * @param timestamp date/time of the heartbeat. Must not be
     * null.
     */
    void primaryServerHeartbeatAccepted(URI url, Date timestamp);

    /**
     * Notify health monitor that the secondary web service accepted a
     * heartbeat.
     *
     * @param url URL of the secondary web service. Must not be null.
     * @param timestamp date/time of the heartbeat. Must not be
     * null.
     * @param recoveryInterval number of seconds before the secondary
     * server will be checked for restored service.
     */
    void secondaryServerHeartbeatAccepted(URI url, Date timestamp, long recoveryInterval);

    /**
     * Notify health monitor that heartbeat communication with the secondary web
     * service failed.
     *
     * @param url URL of the secondary web service. Must not be null.
     * @param timestamp date/time of the heartbeat failure. Must not be
     * null.
     * @param recoveryInterval number of seconds before the secondary
     * server will be checked for restored service.
     * @param cause Throwable object describing the cause of the failure.
     * Must not be null.
     */
    void secondaryServerHeartbeatConnected(URI url, Date timestamp, long recoveryInterval,
                                           Throwable cause);

    /**
     * Notify health monitor that heartbeat communication failed.
     *
     * @param timestamp date/time of the heartbeat failure. Must not be
     * null.
     */
    void serverHeartbeatFailed(Date timestamp);

    /**
     * Notify health monitor that a periodic task has failed but will
     * be retried periodically.
     *
     * @param component name of the component running the task.
     * @param cause Throwable object describing the failure, or null if none.
     */
    void periodicTaskFailed(String component, Throwable cause);

    /**
     * Notify health monitor that the Integration Agent has encountered an error
     * that prevents it from operating.
     * <p>
     *  Calling this method terminates the JVM by calling System.exit()
     *  with a non-zero exit code.
     *
     * @param cause Throwable object describing the failure, or null.
     */
    void agentFailed(Throwable cause);

}
