/*
 * Turns agent events into notification mails: service failures, heartbeat results and changes in
 * the outbound queue size. Each event method checks its arguments, builds a subject and body from
 * LogMessages templates with the agent ID and a formatted timestamp, and passes them to dispatch.
 * dispatch sends them through a Mule client to the wrapped mailer's mail queue URI. The
 * ConfiguredMailer setters and lifecycle calls are forwarded to that wrapped mailer. start creates
 * a single repeating timer that compares the message exchanger's outbound queue size with the
 * threshold, and stop shuts it down. setMailer, setAgentId and setMessageExchanger must be called,
 * and init must have run with the Mule manager started, before notifications can go out.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.ComponentNotFoundException;
import com.telviro.integrationagent.exceptions.NoInboundEndpointException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnexpectedFatalException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.services.ServiceProxy;
import com.telviro.integrationagent.timer.IntervalTimer;
import com.telviro.integrationagent.timer.ResilientTimerImpl;
import com.telviro.integrationagent.util.ExceptionUtils;
import com.telviro.integrationagent.util.StringUtils;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.mule.extras.client.MuleClient;
import org.mule.umo.UMOException;

public class HealthMonitorImpl extends IntegrationAgentObject implements HealthMonitor {

    /**
     * Passed to the timer as its name, and reported as the component when the polling task fails
     * with a non-fatal error.
     */
    private static final String OUTBOUND_QUEUE_POLLING_TIMER_NAME = "QueueThreshold";
    /**
     * Both defaults are in seconds, because start creates the timer with TimeUnit.SECONDS.
     */
    private static final long DEFAULT_OUTBOUND_QUEUE_POLLING_INTERVAL = 10;
    private static final long DEFAULT_OUTBOUND_QUEUE_POLLING_TIMEOUT = 60;

    /**
     * Stays null until the listener registered in init sees the Mule manager start, so no
     * notification can be dispatched before then.
     */
    private MuleClient client;
    private String agentId;
    private ConfiguredMailer mailer;
    private long outboundQueuePollingInterval;
    private long outboundQueuePollingTimeout;
    private IntervalTimer outboundQueuePollingTimer;
    /**
     * Keeps the Java default of 0 unless it is set, so by default any queue holding 1 or more
     * messages counts as exceeded.
     */
    private long outboundQueueThreshold;
    /**
     * Records whether the previous poll found the queue over the threshold, so that a drop back to
     * or below the threshold produces one reduced notice.
     */
    private boolean inputQueueThresholdExceeded;
    /**
     * Supplies the queue size read on every poll; it must be set before the timer created by start
     * first runs.
     */
    private MessageExchanger messageExchanger;

    public HealthMonitorImpl() {
        super();
        inputQueueThresholdExceeded = false;
        outboundQueuePollingInterval = DEFAULT_OUTBOUND_QUEUE_POLLING_INTERVAL;
        outboundQueuePollingTimeout = DEFAULT_OUTBOUND_QUEUE_POLLING_TIMEOUT;
    }

    /**
     * Registers a listener that creates the Mule client once the Mule
     * manager has started.
     */
    public void init() {
        // Creating the client is deferred to the started callback, and a UMOException there is
        // rethrown unchecked as UnexpectedFatalException.
        getMuleHelper().addMuleManagerListener(new MuleManagerListenerAdapter() {
            @Override
            public void started() {
                try {
                    setClient(new MuleClient(false));
                } catch (UMOException ex) {
                    throw new UnexpectedFatalException(ex);
                }
            }
        });
    }

    /**
     * Configure the mailer component used to deliver notifications.
     *
     * @param mailer object encapsulating the mailer component used to
     * deliver notifications. Must not be null.
     *
     * @throws NullArgumentException if {@code mailer}
     * is null.
     */
    public void setMailer(ConfiguredMailer mailer) {
        if(mailer == null) {
            throw new NullArgumentException("mailer");
        }

        this.mailer = mailer;
    }

    /**
     * {@inheritDoc}
     */
    public void setAgentId(String agentId) {
        StringUtils.ensureNonEmpty("agentId", agentId);
        this.agentId = agentId;
    }

    /**
     * All three arguments are checked before any message is built, so a null argument fails with
     * its own name and sends nothing; getAgentId throws UnsetEntityException if setAgentId was
     * never called.
     */
    public void serviceRequestFailed(com.telviro.integrationagent.services.ServiceProxy proxy, Date timestamp, Throwable cause) {
        if (proxy == null)
            throw new NullArgumentException("proxy");
        if(timestamp == null) {
            throw new NullArgumentException("timestamp");
        }
        if(cause == null) {
            throw new NullArgumentException("cause");
        }

        //Mail failure to health monitor
        dispatch(
            LogMessages.HEALTH_MONITOR_SERVICE_REQUEST_FAILURE_SUBJECT.getLogMessage(
                proxy.getDomain(), proxy.getName()),
            LogMessages.HEALTH_MONITOR_SERVICE_REQUEST_FAILURE_BODY.getLogMessage(
                getAgentId(), proxy.getDomain(), proxy.getName(),
                formatTime(timestamp), cause.getMessage(),
                ExceptionUtils.getStackTrace(cause)));
    }
    
    /**
     * Works the same way as serviceRequestFailed, with the service-failure templates in place of
     * the request-failure templates.
     */
    public void serviceFailed(com.telviro.integrationagent.services.ServiceProxy proxy, Date timestamp, Throwable cause) {
        if (proxy == null)
            throw new NullArgumentException("proxy");
        if(timestamp == null) {
            throw new NullArgumentException("timestamp");
        }
        if(cause == null) {
            throw new NullArgumentException("cause");
        }

        //Mail failure to health monitor
        dispatch(
            LogMessages.HEALTH_MONITOR_SERVICE_FAILURE_SUBJECT.getLogMessage(
                proxy.getDomain(), proxy.getName()),
            LogMessages.HEALTH_MONITOR_SERVICE_FAILURE_BODY.getLogMessage(
                getAgentId(), proxy.getDomain(), proxy.getName(),
                formatTime(timestamp), cause.getMessage(),
                ExceptionUtils.getStackTrace(cause)));
    }
    
    /**
     * {@inheritDoc}
     */
    public URI getMailQueue() throws ComponentNotFoundException,
    NoInboundEndpointException {
        // This and the other ConfiguredMailer methods forward to the wrapped mailer, and getMailer
        // throws UnsetEntityException until setMailer has been called.
        return getMailer().getMailQueue();
    }

    /**
     * {@inheritDoc}
     */
    public void enable() {
        getMailer().enable();
    }

    /**
     * {@inheritDoc}
     */
    public void disable() {
        getMailer().disable();
    }

    /**
     * {@inheritDoc}
     */
    public void setServerUrl(URI serverUrl) {
        getMailer().setServerUrl(serverUrl);
    }

    /**
     * {@inheritDoc}
     */
    public void setToAddresses(String commaDelimitedList) {
        getMailer().setToAddresses(commaDelimitedList);
    }

    /**
     * {@inheritDoc}
     */
    public void setFromAddress(String fromAddress) {
        getMailer().setFromAddress(fromAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void setSubjectPrefix(String subjectPrefix) {
        getMailer().setSubjectPrefix(subjectPrefix);
    }

    /**
     * {@inheritDoc}
     */
    public void setRetry(long retryInterval, int numAttempts) {
        getMailer().setRetry(retryInterval, numAttempts);
    }

    /**
     * Sends one notification and logs before and after the send. Only UMOException is caught and
     * logged, so a failed send does not reach the event's caller. UnexpectedFatalException from
     * getDispatchUrl and UnsetEntityException still propagate. The assertions are checked only
     * when the JVM runs with assertions enabled.
     */
    private void dispatch(String subject, String body) {
        assert subject != null;
        assert body != null;

        getLogger().info(
            LogMessages.HEALTH_MONITOR_DISPATCHING.getLogMessage(
                subject, getDispatchUrl()));

        try {
            // The payload carries the subject and body, and the null argument passes no message
            // properties; getDispatchUrl is evaluated again on each use, so one dispatch looks up
            // the queue URI two or three times.
            getClient().send(
                getDispatchUrl(),
                new InboundPayloadImpl(subject, body), null);

            getLogger().info(
                LogMessages.HEALTH_MONITOR_DISPATCHING_SUCCESS.getLogMessage(
                    subject, getDispatchUrl()));

        } catch (UMOException ex) {

            getLogger().error(
                LogMessages.HEALTH_MONITOR_DISPATCHING_FAILURE.getLogMessage(
                    subject, getDispatchUrl()), ex);
        }
    }

    /**
     * Any exception from looking up the mail queue, such as ComponentNotFoundException or
     * NoInboundEndpointException, is wrapped as unchecked UnexpectedFatalException, so callers of
     * dispatch do not have to declare it.
     */
    private String getDispatchUrl() {
        try {
            return getMailer().getMailQueue().toString();
        } catch (Exception ex) {
            throw new UnexpectedFatalException(ex);
        }
    }

    private ConfiguredMailer getMailer() {
        if(mailer == null) {
            throw new UnsetEntityException("mailer");
        }

        return mailer;
    }

    private String getAgentId() {
        if(agentId == null) {
            throw new UnsetEntityException("agentId");
        }

        return agentId;
    }

    private MuleClient getClient() {
        assert(client != null);
        return client;
    }

    private void setClient(MuleClient client) {
        assert client != null;
        this.client = client;
    }

    /**
     * The body reads the queue size again when it is built, so the size it reports may differ from
     * the one read by the check that triggered it.
     */
    private void exceedInputQueueThreshold(Date timestamp) {
        assert(timestamp != null);

        dispatch(
            LogMessages.HEALTH_MONITOR_INPUT_QUEUE_SIZE_EXCEEDED_SUBJECT.getLogMessage(),
            LogMessages.HEALTH_MONITOR_INPUT_QUEUE_SIZE_EXCEEDED_BODY.getLogMessage(
                formatTime(timestamp), getAgentId(), getOutboundQueueSize(), outboundQueueThreshold));
    }

    private void reduceInputQueueThreshold(Date timestamp) {
        assert(timestamp != null);

        dispatch(
            LogMessages.HEALTH_MONITOR_INPUT_QUEUE_SIZE_REDUCED_SUBJECT.getLogMessage(),
            LogMessages.HEALTH_MONITOR_INPUT_QUEUE_SIZE_REDUCED_BODY.getLogMessage(
                formatTime(timestamp), getAgentId(), getOutboundQueueSize(), outboundQueueThreshold));
    }

    /**
     * Runs on every timer tick. With threshold 5: a size of 7 sends an exceeded notice and sets
     * the flag. If the next size is 3, the flag is set and the queue is no longer over, so a
     * reduced notice goes out and the flag is cleared. A further size of 3 sends nothing. Because
     * of the else-if, every tick that finds the queue still over sends another exceeded notice.
     */
    private void validateInputQueueThreshold() {
        if(inputQueueThresholdExceeded && !isInputQueueThresholdExceeded()) {
            getLogger().warn(
                LogMessages.MESSAGE_EXCHANGER_INPUT_QUEUE_SIZE_REDUCED.getLogMessage(
                    getAgentId(), getOutboundQueueSize(), outboundQueueThreshold));

            reduceInputQueueThreshold(new Date());
            inputQueueThresholdExceeded = false;

        } else if(isInputQueueThresholdExceeded()) {
            getLogger().warn(
                LogMessages.MESSAGE_EXCHANGER_INPUT_QUEUE_SIZE_EXCEEDED.getLogMessage(
                    getAgentId(), getOutboundQueueSize(), outboundQueueThreshold));

            exceedInputQueueThreshold(new Date());
            inputQueueThresholdExceeded = true;
        }
    }

    /**
     * Queries the exchanger afresh on each call, so a single tick may read several different
     * sizes.
     */
    private long getOutboundQueueSize() {
        return messageExchanger.getOutboundQueueSize();
    }

    /**
     * Uses a strict comparison: with threshold 5, a size of 5 is not exceeded and a size of 6 is;
     * with threshold 0, a size of 1 is exceeded.
     */
    private boolean isInputQueueThresholdExceeded() {
        return getOutboundQueueSize() > outboundQueueThreshold;
    }

    /**
     * {@inheritDoc}
     */
    public void setOutboundQueuePollingInterval(long outboundQueuePollingInterval) {
        // Zero is accepted, and a negative value is rejected before the lock is taken.
        if(outboundQueuePollingInterval < 0) {
            throw new IllegalArgumentException(
                LogMessages.HEALTH_MONITOR_INVALID_INTERVAL.getLogMessage(
                outboundQueuePollingInterval));
        }

        //We don't want multiple threads updating the outbound queue polling interval.
        //The lock is only held for as long as it takes to update the value.
        synchronized(this) {
            // The update is made under the same lock that start and stop use. The new value is
            // either read when start creates the timer or pushed into the running timer, never
            // lost in between.
            this.outboundQueuePollingInterval = outboundQueuePollingInterval;

            if(getOutboundQueuePollingTimer() != null) {
                getOutboundQueuePollingTimer().updateInterval(
                        this.outboundQueuePollingInterval, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Must be positive. The value is read only when start creates the timer, so a change affects a
     * running timer only after stop and a later start.
     */
    public void setOutboundQueuePollingTimeout(long timeout) {
        if (timeout <= 0)
            throw new IllegalArgumentException(LogMessages.HEALTH_MONITOR_INVALID_TIMEOUT.getLogMessage(timeout));
        outboundQueuePollingTimeout = timeout;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setOutboundQueueThreshold(long outboundQueueThreshold) {
        // Not validated: with a negative threshold such as -1, even an empty queue counts as
        // exceeded, because 0 > -1.
        this.outboundQueueThreshold = outboundQueueThreshold;
    }

    /**
     * The assertion repeats the setter's rule that the interval is >= 0; the getter below enforces
     * the timeout rule of > 0 in the same way.
     */
    private long getOutboundQueuePollingInterval() {
        assert(outboundQueuePollingInterval >= 0);
        return outboundQueuePollingInterval;
    }

    private long getOutboundQueuePollingTimeout() {
        assert(outboundQueuePollingTimeout > 0);
        return outboundQueuePollingTimeout;
    }
    
    private void setOutboundQueuePollingTimer(IntervalTimer outboundQueuePollingTimer) {
        this.outboundQueuePollingTimer = outboundQueuePollingTimer;
    }

    private IntervalTimer getOutboundQueuePollingTimer() {
        return outboundQueuePollingTimer;
    }

    /**
     * {@inheritDoc}
     */
    public void start() {

        //We only want to create the outbound queue polling timer once. Several
        //calls to this method may be made during the lifetime of the health
        //monitor, but we don't want to create more than one timer.
        synchronized(this) {
            // The null check under the lock means repeated calls to start create at most one timer
            // until stop clears the field.
            if(getOutboundQueuePollingTimer() == null) {
                Runnable validateInputQueueThresholdTask = new Runnable() {
                    public void run() {
                        validateInputQueueThreshold();
                    }
                };
                // Fatal timer errors terminate the agent; other failures are reported as periodic task failures
                Thread.UncaughtExceptionHandler eh = new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable e) {
                        if( e instanceof ResilientTimerImpl.FatalError) { 
                            agentFailed(e);
                        }
                        else {
                            periodicTaskFailed(OUTBOUND_QUEUE_POLLING_TIMER_NAME, e);
                        }
                    }
                };
                
                //Create outbound queue size polling task
                setOutboundQueuePollingTimer(
                    new ResilientTimerImpl(OUTBOUND_QUEUE_POLLING_TIMER_NAME, 
                        validateInputQueueThresholdTask,
                        getOutboundQueuePollingInterval(),
                        getOutboundQueuePollingTimeout(),
                        TimeUnit.SECONDS,
                        eh));
                
                // The timer is started while the lock is still held, so a
                // setOutboundQueuePollingInterval call made at the same moment waits and then
                // updates this timer.
                getOutboundQueuePollingTimer().start();
            }
        }
    }

    /**
     * Holds the lock while waiting for the timer to end, so start and interval changes block until
     * the shutdown is complete; Long.MAX_VALUE seconds imposes no practical time limit on the
     * wait.
     */
    public void stop() throws InterruptedException{
        synchronized(this) {            
            if(getOutboundQueuePollingTimer() != null) {
                getOutboundQueuePollingTimer().shutdown();
                getOutboundQueuePollingTimer().awaitTermination(java.lang.Long.MAX_VALUE, TimeUnit.SECONDS);
                // Clearing the field lets a later start build a new timer that uses the current
                // interval and timeout.
                setOutboundQueuePollingTimer(null);
            }
        }
    }

    /**
     * Configure the MessageExchanger component responsible for retrieving the
     * outbound queue size.
     *
     * @param messageExchanger object encapsulating the MessageExchanger component.
     * Must not be null.
     *
     * @throws NullArgumentException if {@code messageExchanger}
     * is null.
     */
    public void setMessageExchanger(MessageExchanger messageExchanger) {
        if(messageExchanger == null) {
            throw new NullArgumentException("messageExchanger");
        }

        this.messageExchanger = messageExchanger;
    }

    /**
     * Shared by the heartbeat methods; url is checked before timestamp, so if both are null the
     * error names url.
     */
    private void validateArgument(URI url, Date timestamp) {
        if(url == null) {
            throw new NullArgumentException("url");
        }
        if(timestamp == null) {
            throw new NullArgumentException("timestamp");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void primaryServerHeartbeatConnected(URI url, Date timestamp, Throwable cause) {
        // The cause is checked after url and timestamp, and only its message goes into the body,
        // with no stack trace, unlike the service failure notices.
        validateArgument(url, timestamp);
        if(cause == null) {
            throw new NullArgumentException("cause");
        }

        //Mail error to health monitor
        dispatch(
            LogMessages.HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_CONNECTED_SUBJECT.getLogMessage(getAgentId()),
            LogMessages.HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_CONNECTED_BODY.getLogMessage(
                formatTime(timestamp), getAgentId(), url, cause.getMessage()));
    }

    /**
     * {@inheritDoc}
     */
    public void primaryServerHeartbeatAccepted(URI url, Date timestamp) {
        // Success notices go through the same dispatch path, so every accepted heartbeat produces
        // a mail.
        validateArgument(url, timestamp);

        //Mail success to health monitor
        dispatch(
            LogMessages.HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_ACCEPTED_SUBJECT.getLogMessage(getAgentId()),
            LogMessages.HEALTH_MONITOR_PRIMARY_SERVER_HEARTBEAT_ACCEPTED_BODY.getLogMessage(
                formatTime(timestamp), getAgentId(), url));
    }

    /**
     * {@inheritDoc}
     */
    public void secondaryServerHeartbeatAccepted(URI url, Date timestamp, long recoveryInteval) {
        // The recovery interval is not validated and is placed in the body as given.
        validateArgument(url, timestamp);

        //Mail success to health monitor
        dispatch(
            LogMessages.HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_ACCEPTED_SUBJECT.getLogMessage(getAgentId()),
            LogMessages.HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_ACCEPTED_BODY.getLogMessage(
                formatTime(timestamp), getAgentId(), url, recoveryInteval));
    }

    //Called when the secondary server heartbeat hasn't been connected
    public void secondaryServerHeartbeatConnected(URI url, Date timestamp, long recoveryInterval,
                                                  Throwable cause) {
        // Same checks as primaryServerHeartbeatConnected; the body also carries the recovery
        // interval after the cause message.
        validateArgument(url, timestamp);
        if(cause == null) {
            throw new NullArgumentException("cause");
        }

        //Mail error to health monitor
        dispatch(
            LogMessages.HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_CONNECTED_SUBJECT.getLogMessage(getAgentId()),
            LogMessages.HEALTH_MONITOR_SECONDARY_SERVER_HEARTBEAT_CONNECTED_BODY.getLogMessage(
                formatTime(timestamp), getAgentId(), url, cause.getMessage(), recoveryInterval));
    }

    /**
     * {@inheritDoc}
     */
    public void serverHeartbeatFailed(Date timestamp) {
        // Only a timestamp is needed; the body holds just the formatted time and the agent ID.
        if(timestamp == null) {
            throw new NullArgumentException("timestamp");
        }

        //Mail retry failure to health monitor
        dispatch(
            LogMessages.HEALTH_MONITOR_SERVER_HEARTBEAT_FAILED_SUBJECT.getLogMessage(getAgentId()),
            LogMessages.HEALTH_MONITOR_SERVER_HEARTBEAT_FAILED_BODY.getLogMessage(
                formatTime(timestamp), getAgentId()));
    }

    /**
     * {@inheritDoc}
     */
    public void periodicTaskFailed(String component, Throwable cause) {
        // Only logs a warning and sends no mail; the cause is passed to the logger as given,
        // including when it is null.
        getLogger().warn(LogMessages.HEALTH_MONITOR_PERIODIC_TASK_EXCEPTION.getLogMessage(component), cause);
    }

    /**
     * {@inheritDoc}
     */
    public void agentFailed(Throwable cause) {
        // The finally block makes sure System.exit(-1) runs even if printing or logging throws, so
        // this method never returns normally.
        try {
            // Can't tell if logging has been successfully initialized, so
            //   we dump information to stderr just in case, and then
            //   try to log it.
            System.err.println("The Integration Agent has encountered a severe, unexpected failure and will be restarted.");
            if( cause != null ) {
                cause.printStackTrace(System.err);
            }

            getLogger().fatal(LogMessages.HEALTH_MONITOR_IA_FAILURE.getLogMessage(), cause);
        }
        finally{
            // If we can't do anything useful, best to terminate the JVM.
            System.exit(-1);
        }
    }

    /*
     * Format the time in a designated format.
     */
    private String formatTime(Date date) {
        // SimpleDateFormat is not thread-safe, so a new instance is made on each call instead of
        // being shared between the timer thread and other callers. The pattern gives the date, the
        // 24-hour time and milliseconds after a comma, in the default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        return df.format(date);
    }
}
