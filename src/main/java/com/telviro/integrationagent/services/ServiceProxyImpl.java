package com.telviro.integrationagent.services;

import com.telviro.integrationagent.MuleHelper;
import com.telviro.integrationagent.ServicesManager;
import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLToken;
import com.telviro.integrationagent.config.DataMap;
import com.telviro.integrationagent.config.ServiceConfig;
import com.telviro.integrationagent.exceptions.AgentRuntimeException;
import com.telviro.integrationagent.exceptions.DiscardProcessingException;
import com.telviro.integrationagent.exceptions.DiscardProcessingNotImplementedException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ScriptCreationException;
import com.telviro.integrationagent.exceptions.ServiceCancellationException;
import com.telviro.integrationagent.exceptions.ServiceErrorStateException;
import com.telviro.integrationagent.exceptions.ServiceInterruptedException;
import com.telviro.integrationagent.exceptions.ServiceInvocationException;
import com.telviro.integrationagent.exceptions.ServiceShutdownException;
import com.telviro.integrationagent.exceptions.ServiceStateChangeException;
import com.telviro.integrationagent.exceptions.ServiceStateException;
import com.telviro.integrationagent.exceptions.ServiceSuspendedException;
import com.telviro.integrationagent.exceptions.ServiceTimeoutException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.jms.QueueManager;
import com.telviro.integrationagent.script.api.ServiceAPIImpl;
import com.telviro.integrationagent.util.TimedThreadPoolExecutor;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.log4j.Logger;
import org.mule.config.i18n.CoreMessages;
import org.mule.impl.RequestContext;
import org.mule.providers.AbstractConnector;
import org.mule.providers.http.HttpResponse;
import org.mule.umo.ComponentException;
import org.mule.umo.Invocation;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMOEvent;
import org.mule.umo.UMOException;
import org.mule.umo.UMOMessage;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.provider.UMOMessageReceiver;

/**
 * This represents a container for a service instance and the configuration
 * information needed to manage that single service instance.
 */
public class ServiceProxyImpl implements ServiceProxy {
    /** The base prefix to use when building Service-specific loggers. */
    private static String LOGGER_PREFIX =
        "com.telviro.integrationagent.services";

    /** The name of the JMS connector. */
    private static String JMS_CONNECTOR = "jmsConnector";

    /** The configuration values for this service instance. */
    private ServiceConfig config;

    /** The implementing object for this service instance. */
    private Object implementation;

    /** The backing Mule component for this service instance. */
    private UMOComponent component;

    /** The URL used to access the service instance. */
    private URI url;

    /** The runtime state of the service instance. */
    private RuntimeState runtimeState;

    /** The timestamp for when the service was started. */
    private Date startTimestamp;

    /** The timestamp for when the service was last changed. */
    private Date lastChangeTimestamp;

    /** The timestamp for when the service last received a request. */
    private Date lastRequestTimestamp;

    /** The number of requests received by the service. */
    private AtomicLong receivedRequestCount;

    /** The number of requests processed by the service. */
    private AtomicLong processedRequestCount;

    /** Logger to be used by the service instance. */
    private Logger logger;

    /** The Queue Manager used for queuing messages. */
    private QueueManager queueManager;

    /** Helper for Mule related functions. */
    private MuleHelper muleHelper;

    /** The service-related script APIs available to the service instance. */
    private ServiceAPIImpl serviceAPI;

    /** The services manager which is managing this service proxy. */
    private final ServicesManager servicesManager;

    /** The task executor to manage service invocations. */
    private TimedThreadPoolExecutor executor;

    /** The DiscardAware.discard(...) method for invocation. */
    private static Method discardMethod;

    /** Class initializer to load the DiscardAware.discard(...) method. */
    static
    {
        try
        {
            // The method is resolved once per class load, so each discard call reuses the same
            // Method.
            discardMethod = DiscardAware.class.getMethod(
                "discard",
                ActiveMQObjectMessage.class);
        }
        catch (NoSuchMethodException ex)
        {
            // If DiscardAware lacks discard(ActiveMQObjectMessage), class initialization fails, so
            // no proxy can be created at all.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates a new instance of a service container.
     * @param servicesManager The instance of a services manager managing this
     * proxy. Must not be null.
     * @param config The service configuration to be associated with the service.
     * @param comp The component to be associated with the service.
     * @param url The URL to use for accessing the service. Must not be null.
     * @throws UMOException Thrown if the component instance cannot be
     * obtained.
     */
    public ServiceProxyImpl(
        final ServicesManager servicesManager,
        final ServiceConfig config,
        final UMOComponent comp,
        final URI url)
        throws UMOException
    {
        // All four arguments are checked before any field is set, so a rejected call leaves
        // nothing half-built.
        if (config == null) {
            throw new NullArgumentException("config");
        }
        if (comp == null) {
            throw new NullArgumentException("comp");
        }
        if (url == null) {
            throw new NullArgumentException("url");
        }
        if (servicesManager == null) {
            throw new NullArgumentException("servicesManager");
        }

        // Set the services manager.
        this.servicesManager = servicesManager;

        // Create a new service API per service.
        this.setServiceAPI(new ServiceAPIImpl());
        // The service API must exist before anything logs, because getLogger hands each new logger
        // to it through setLogger.
        this.getServiceAPI().setProxy(this);
        this.getServiceAPI().setServicesManager(this.getServicesManager());
        // All times are equal at start-up.
        Date now = new Date();
        // Brand new service.
        this.setConfig(config);
        this.setImplementation(comp.getInstance());
        this.setComponent(comp);
        this.setUrl(url);
        // This must follow setConfig. This first setRuntimeState call logs through getLogger,
        // whose logger name needs the domain and name from config. An invalid config forces ERROR
        // whatever the configured initial state is, so verifyActive refuses every request.
        this.setRuntimeState(
            config.isValid() ?
            config.getInitialState() :
            RuntimeState.ERROR);
        // setRuntimeState already stamped a last-change time. Both are set to the same instant
        // here, so the start and last-change times match exactly at creation.
        this.setStartTimestamp(now);
        this.setLastChangeTimestamp(now);
        // Statistics.
        this.setReceivedRequestCount(new AtomicLong(0));
        this.setProcessedRequestCount(new AtomicLong(0));

        // Expose the service API to the service through the global script context.
        try {
            // This runs after the service API is fully wired with its proxy and manager, so the
            // script sees a usable object.
            this.getConfig().getScript().setGlobalVar(
                "ServiceAPI",
                this.getServiceAPI());
        } catch (ScriptCreationException ex) {
            // Ignored; the service API is simply not exposed to the script.
        }

        // Start task executor.
        this.startExecutor();
    }

    /**
     * Sets the Queue Manager that will be used when queuing messages.
     * @param queueManager The Queue Manager to use. Must not be null.
     */
    public void setQueueManager(final QueueManager queueManager)
    {
        // The constructor does not set a queue manager. getQueueManager throws
        // UnsetEntityException until this is called, so stats and all send methods need it first.
        if (queueManager == null)
            throw new NullArgumentException("queueManager");

        this.queueManager = queueManager;
    }

    /**
     * Sets the Mule helper instance.
     * @param muleHelper The Mule helper instance.
     */
    public void setMuleHelper(final MuleHelper muleHelper) {
        // The JMS receiver lookups in suspend, resume and shutdown likewise need this set first.
        if (muleHelper == null) {
            throw new NullArgumentException("muleHelper");
        }
        this.muleHelper = muleHelper;
    }

    /**
     * Sets the reference to the services pool managed by the agent.
     * @param servicePool the given reference. Must not be null.
     */
    public void setServicePool(final GlobalServicePool servicePool)
    {
        if (servicePool == null) {
            throw new NullArgumentException("servicePool");
        }
        // The pool is held only by the service API, not by the proxy itself.
        this.getServiceAPI().setServicePool(servicePool);
    }

    /**
     * Returns the id of the service.
     * @return The id of the service instance contained in the container.
     */
    @Override
    public String getId() {

        return this.getConfig().getId();
    }

    /**
     * Returns the domain of the service.
     * @return The domain to which the service instance belongs.
     */
    @Override
    public String getDomain() {

        return this.getConfig().getDomain();
    }

    /**
     * Returns the name of the service.
     * @return The name of the service instance contained in the container.
     */
    @Override
    public String getName() {

        return this.getConfig().getName();
    }

    /**
     * Returns the URL to access the service instance.
     * @return The URL used to access the service instance, or null if the URL
     * hasn't been set.
     */
    @Override
    public URI getUrl() {

        return this.url;
    }

    /**
     * Returns the configuration for the service contained in the container.
     * @return the configuration.
     */
    @Override
    public ServiceConfig getConfig() {

        return this.config;
    }

    /**
     * Returns the implementation of the service.
     * @return The implementation, or null if the implementation hasn't been set.
     */
    @Override
    public Object getImplementation() {

        return this.implementation;
    }

    /**
     * Returns the backing Mule component for this service instance.
     * @return The backing Mule component, or null if the component hasn't been
     * set.
     */
    @Override
    public UMOComponent getComponent() {

        return this.component;
    }

    /**
     * Returns the current runtime state of the service contained in the container.
     * @return The runtime state.
     */
    @Override
    public RuntimeState getRuntimeState() {

        return this.runtimeState;
    }

    /**
     * Attempts to change the service runtime state.
     * <p>NOTE: This method is synchronized so that only one thread will change
     * the state. If the service has a runtime state of ACTIVE, it will only
     * allow the state to change to SUSPENDED. All other states or objects will
     * be ignored.</p>
     * @param interrupt True to cause service invocations to be interrupted
     * if still running.
     * @return True if the state was changed successfully; false otherwise.
     */
    @Override
    public boolean suspend(final boolean interrupt)
        throws ServiceStateChangeException
    {
        // The check and the transition run while holding the monitor of this proxy, the same
        // monitor setRuntimeState takes before replacing the state.
        synchronized (this) {
            // Make sure we are only operating on an active service instance.
            if (this.runtimeState == RuntimeState.ACTIVE) {
                // Only set our state first; then do a best-effort to suspend
                // the underlying object.
                this.setRuntimeState(RuntimeState.SUSPENDED);

                // The state is already SUSPENDED before the implementation is told. A failure
                // there is only logged at INFO, and the suspend still completes.
                try {
                    if (this.isLifecycleAware()) {
                        ((LifeCycleAware)this.getImplementation()).suspend();
                    }
                } catch (Exception ex) {
                    this.getLogger().info(
                        LogMessages.SERVICE_SUSPEND_ENCOUNTERED_ERROR.getLogMessage(
                            this.getDomain(),
                            this.getName(),
                            ex.getMessage()),
                        ex);
                }

                // Shutdown JMS receivers so there is no active processing.
                this.stopJmsReceivers();
                // Receivers are stopped before the executor so no new work arrives while it winds
                // down. With interrupt false, running invocations are left to finish; with true
                // they are interrupted.
                this.stopExecutor(interrupt);

                return true;
            }
            // This isn't a valid state transition.
            else if (this.runtimeState != RuntimeState.SUSPENDED) {
                // Suspending from ERROR or SHUTDOWN is refused with an exception. A service that
                // is already SUSPENDED falls through and returns false.
                throw new ServiceStateChangeException(
                    this.getDomain(),
                    this.getName(),
                    this.getRuntimeState(),
                    RuntimeState.SUSPENDED);
            }
        }

        // Service already suspended.
        return false;
    }

    /**
     * Starts up the service.
     */
    @Override
    public void startup()
    {
        // Only an ACTIVE service is started; one created in ERROR or SUSPENDED never gets
        // startup() here. A startup failure is logged and moves the state to ERROR instead of
        // propagating, so callers must check getRuntimeState.
        if (this.isLifecycleAware() &&
            this.getRuntimeState() == RuntimeState.ACTIVE)
        {
            try {
                ((LifeCycleAware)this.getImplementation()).startup();
            } catch (Exception ex) {
                // Move the service into an error state.
                this.setRuntimeState(RuntimeState.ERROR);
                this.getLogger().error(
                    LogMessages.SERVICE_STARTUP_FAILURE.getLogMessage(
                        this.getDomain(),
                        this.getName(),
                        ex.getMessage()),
                    ex);
            }
        }
    }

    /**
     * Attempts to change the service runtime state.
     * <p>NOTE: This method is synchronized so that only one thread will change
     * the state. If the service has a runtime state of SUSPENDED, it will only
     * allow the state to change to ACTIVE. All other states or objects will be
     * ignored.</p>
     * @return True if the state was changed successfully; false otherwise.
     */
    @Override
    public boolean resume() throws ServiceStateChangeException
    {
        // As in suspend, the check and the transition run under the monitor of this proxy.
        synchronized (this) {
            // Make sure we are only operating on a suspended service instance.
            if (this.runtimeState == RuntimeState.SUSPENDED) {
                // Only set our state first; then do a best-effort to resume
                // the underlying object.
                this.setRuntimeState(RuntimeState.ACTIVE);

                // If the implementation fails to resume, the state is left at ERROR, yet the
                // executor and receivers below are still started and true is still returned.
                if (this.isLifecycleAware()) {
                    try {
                        ((LifeCycleAware)this.getImplementation()).resume();
                    } catch (Exception ex) {
                        // Move the service into an error state.
                        this.setRuntimeState(RuntimeState.ERROR);
                        this.getLogger().error(
                            LogMessages.SERVICE_RESUME_ENCOUNTERED_ERROR.getLogMessage(
                                this.getDomain(),
                                this.getName(),
                                ex.getMessage()),
                            ex);
                    }
                }

                // Start processing requests again.
                this.startExecutor();
                // Suspend shut the old executor down, so a new one is built first. Receivers start
                // last so incoming messages find a pool ready.
                this.startJmsReceivers();

                return true;
            }
            // This isn't a valid state transition.
            else if (this.runtimeState != RuntimeState.ACTIVE) {
                // Resuming from ERROR or SHUTDOWN throws; a service that is already ACTIVE returns
                // false.
                throw new ServiceStateChangeException(
                    this.getDomain(),
                    this.getName(),
                    this.getRuntimeState(),
                    RuntimeState.ACTIVE);
            }
        }

        // Service already active.
        return false;
    }

    /**
     * Attempts to shutdown the service.
     * <p>NOTE: This method is synchronized so that only one thread will change
     * the state. If the service has a runtime state of SHUTDOWN, it will not
     * allow a second shutdown. All other states or objects transition to a
     * shutdown state.</p>
     * @return True if the state was changed successfully; false otherwise.
     */
    @Override
    public boolean shutdown()
    {
        // Shutdown is accepted from every other state, including ERROR, and resume refuses
        // SHUTDOWN, so it is final for this proxy.
        synchronized (this) {
            // Don't bother if we've already shutdown.
            if (this.runtimeState != RuntimeState.SHUTDOWN) {
                // Just go to shutdown from any other state. Only set our state
                // first; then we do a best-effort to shutdown the underlying
                // object.
                this.setRuntimeState(RuntimeState.SHUTDOWN);

                if (this.isLifecycleAware()) {
                    try {
                        ((LifeCycleAware)this.getImplementation()).shutdown();
                    } catch (Exception ex) {
                        this.getLogger().info(
                            LogMessages.SERVICE_SHUTDOWN_ENCOUNTERED_ERROR.getLogMessage(
                                this.getDomain(),
                                this.getName(),
                                ex.getMessage()),
                            ex);
                    }
                }

                // Shutdown JMS receivers so there is no active processing.
                this.stopJmsReceivers();
                // Shutdown always interrupts running invocations, unlike suspend, which lets the
                // caller choose.
                this.stopExecutor(true);

                return true;
            }
        }

        // Already shutdown. Just return.
        return false;
    }

    /**
     * Processes a request for the service.
     * @param invocation An invocation to be processed. Must not be null.
     * @return The result of processing the request.
     * @throws ServiceStateException If the service is not in an active state.
     * @throws ServiceCancellationException If service processing is cancelled.
     * @throws ServiceTimeoutException If the service times out.
     * @throws ServiceInterruptedException If processing is interrupted before
     * the service times out.
     * @throws ServiceInvocationException If the service encountered an error
     * while processing the invocation.
     */
    @Override
    public UMOMessage processRequest(final Invocation invocation)
        throws ServiceStateException,
            ServiceCancellationException,
            ServiceTimeoutException,
            ServiceInterruptedException,
            ServiceInvocationException
    {
        if (invocation == null) {
            throw new NullArgumentException("invocation");
        }

        // The timestamp and received count are updated before the active check, so refused
        // requests still count as received but never as processed. The gap between the two
        // counters therefore includes rejections, timeouts and failures.
        this.setLastRequestTimestamp(new Date());
        this.incrementReceivedRequestCount();

        // Ensure the service is active.
        this.verifyActive();

        UMOMessage result;

        // Routing depends only on the inbound endpoint address; see isDiscardRequest.
        if (this.isDiscardRequest(invocation)) {
            result = this.handleDiscardRequest(invocation);
        }
        else {
            result = this.handleNormalRequest(invocation);
        }

        // Return the result of the request.
        return result;
    }

    /**
     * Retrieves the stats for the service contained in the container.
     * @return The stats for the service.
     * @throws Exception If the stats could not be retrieved.
     */
    @Override
    public ServiceStats getStats() throws Exception {

        // Determine the queue sizes for this service.
        final long[] queueSizes = this.getQueueManager().getQueueSizes(
            this.getDomain(),
            this.getName());
        // queueSizes must hold at least four entries; they are passed in array order. The active
        // count comes from whichever executor is current, which after suspend or shutdown is the
        // stopped one until resume replaces it.
        final ServiceStatsImpl stats = new ServiceStatsImpl(
            this.getUrl(),
            this.getDomain(),
            this.getName(),
            this.getConfig().getClients(),
            this.getStartTimestamp(),
            this.getRuntimeState(),
            this.getLastChangeTimestamp(),
            this.getLastRequestTimestamp(),
            this.getReceivedRequestCount().get(),
            this.getProcessedRequestCount().get(),
            this.executor.getActiveCount(),
            queueSizes[0],
            queueSizes[1],
            queueSizes[2],
            queueSizes[3]);

        return stats;
    }

    /**
     * Retrieves a logger for the current service. This logger is namespaced
     * based on the service name so the specific logger for this service can be
     * configured.
     * @return The Logger for the service.
     */
    @Override
    public Logger getLogger() {

        // The logger is created lazily because the domain and name come from config. This is not
        // synchronized, but log4j returns the same Logger for the same name. For example, domain
        // "ops" and name "ping" give "com.telviro.integrationagent.services.ops.ping".
        if (this.logger == null) {
            // Build the name to retrieve the appropriate logger for this service.
            this.setLogger(Logger.getLogger(
                LOGGER_PREFIX +
                "." +
                this.getDomain() +
                "." +
                this.getName()));
        }

        return this.logger;
    }

    /**
     * Applies the service's data map to the specified token values.
     * @param tokens The token values to apply the data map to. Must not be
     * null.
     * @return The prepared APXML message based on data map application.
     */
    @Override
    public APXMLMessage applyDataMap(final String[] tokens)
    {
        // The client id token is written after the data map runs, so it overrides any
        // agent_client_id the map produced.
        final APXMLMessage apxml = this.getDataMap().apply(tokens);
        apxml.setToken(
            "agent_client_id",
            this.getId(),
            APXMLToken.Type.STRING);

        return apxml;
    }

    /**
     * Applies the constant settings for a service to the current state of the
     * specified APXML message.
     * @param apxml The APXML message to apply the constants to. Must not be null.
     */
    @Override
    public void applyConstants(final APXMLMessage apxml)
    {
        if (apxml == null) {
            throw new NullArgumentException("apxml");
        }
        this.getConfig().getConstants().apply(apxml);
    }

    /**
     * Sends a payload to the current service instance. The current service
     * domain and name will determine the inbound endpoint to which the payload
     * is dispatched. For all new inbound queue requests.
     * @param apxml The APXML message to be dispatched. Must not be null.
     * @throws Exception the implementation of this method may throw exceeptions
     * derived from Exception class (expected MuleExceptions) in case
     * of a processing error.
     */
    @Override
    public void sendToService(final APXMLMessage apxml) throws Exception
    {
        if (apxml == null) {
            throw new NullArgumentException("apxml");
        }

        // Add required tokens to the APXML message.
        this.setRequiredTokens(apxml, true);

        // Queue the jms message.
        this.getLogger().info(LogMessages.ENQUEUEING_INBOUND_APXML.getLogMessage(
            this.getDomain(),
            this.getName(),
            apxml));
        // Tokens were set above with an id switch expected, so a differing agent_client_id is
        // logged only at INFO.
        this.getQueueManager().enqueueInbound(apxml);
    }

    /**
     * Sends a payload to the current service instance. The current service
     * domain and name will determine the inbound endpoint to which the payload
     * is dispatched. For all new inbound queue requests.
     * @param msg The properties message to be dispatched. Must not be null.
     * @param waitForResponse True if the calling thread should wait for a
     * response; otherwise false.
     * @return The response of the service if <code>waitForResponse</code> is
     * true; otherwise null is returned.
     * @throws Exception the implementation of this method may throw exceeptions
     * derived from Exception class (expected MuleExceptions) in case
     * of a processing error.
     */
    @Override
    public Object sendToService(final Properties msg, final boolean waitForResponse)
        throws Exception
    {
        if (msg == null) {
            throw new NullArgumentException("msg");
        }
        // A fire-and-forget send is enqueued even when the service is suspended, in error or shut
        // down.
        if (waitForResponse) {
            // Ensure the service is active. We don't bother checking this
            // if waitForResponse is false since we just ignore the return
            // value in this case.
            this.verifyActive();
        }

        this.getLogger().info(LogMessages.ENQUEUEING_INBOUND.getLogMessage(
            this.getDomain(),
            this.getName(),
            msg));

        return this.getQueueManager().enqueueInbound(msg, waitForResponse);
    }

    /**
     * Sends a payload to the AP application. The underlying JMS message will
     * be placed on the AP outbound queue.
     * @param apxml The APXML message to be dispatched. Must not be null.
     * @throws Exception the implementation of this method may throw expections
     * derived from Exception class (expected MuleExceptions) in case
     * of a processing error.
     */
    @Override
    public void sendToAP(final APXMLMessage apxml) throws Exception
    {
        if (apxml == null) {
            throw new NullArgumentException("apxml");
        }

        // Add required tokens to the APXML message.
        this.setRequiredTokens(apxml, false);

        // Queue the jms message.
        this.getLogger().info(LogMessages.ENQUEUEING_OUTBOUND_APXML.getLogMessage(
            this.getDomain(),
            this.getName(),
            apxml));
        // Tokens were set with no id switch expected, so replacing a different agent_client_id
        // here is logged as a warning.
        this.getQueueManager().enqueueOutbound(apxml);
    }

    /**
     * Sends a response message generated from processing a request.
     * @param jmsMessage The JMS request that generated the response. Must not
     * be null.
     * @param result The response created from processing the request. Must not
     * be null.
     * @throws Exception the implementation of this method may throw expections
     * derived from Exception class (expected MuleExceptions) in case
     * of a processing error.
     */
    @Override
    public void sendResponse(final ActiveMQObjectMessage jmsMessage, final HttpResponse result)
        throws Exception
    {
        // There are no null checks here; the arguments go straight to the queue manager.
        this.getQueueManager().enqueueResponse(jmsMessage, result);
    }

    /**
     * Ensures that the service instance is in an active state.
     * @throws ServiceStateException If the service is not in an active state,
     * an exception will be thrown based on this method.
     */
    private void verifyActive() throws ServiceStateException
    {
        // The state is read once so the check and the choice of exception agree even if another
        // thread changes it meanwhile.
        RuntimeState state = this.getRuntimeState();

        // Validate that the service is active.
        if (state != RuntimeState.ACTIVE) {
            switch (state) {
                case SUSPENDED:
                    throw new ServiceSuspendedException(
                        this.getDomain(),
                        this.getName());
                case ERROR:
                    throw new ServiceErrorStateException(
                        this.getDomain(),
                        this.getName());
                case SHUTDOWN:
                    throw new ServiceShutdownException(
                        this.getDomain(),
                        this.getName());
                // This is reached only by a RuntimeState value not listed above. It is reported as
                // an unchecked IllegalStateException rather than a ServiceStateException.
                default:
                    throw new IllegalStateException(
                        LogMessages.UNRECOGNIZED_RUNTIME_STATE.getLogMessage(
                            state));
            }
        }
    }

    /**
     * Shuts down all JMS receivers associated with the underlying object.
     */
    private void stopJmsReceivers()
    {
        // The first receiver that fails to stop aborts the loop and leaves later receivers
        // running. The checked UMOException becomes an unchecked AgentRuntimeException that
        // escapes suspend and shutdown.
        try {
            // If the service has JMS receivers, ask them to stop here.
            for (UMOMessageReceiver jmsReceiver : this.getJmsReceivers()) {
                jmsReceiver.stop();
            }
        } catch (UMOException ex) {
            throw new AgentRuntimeException(
                LogMessages.UNABLE_TO_STOP_JMS_RECEIVERS.getLogMessage(
                    this.getDomain(),
                    this.getName()),
                ex);
        }
    }

    /**
     * Starts all JMS receivers associated with the underlying object.
     */
    private void startJmsReceivers()
    {
        // Starting behaves the same way: a failure ends the loop and escapes resume after the
        // state has already become ACTIVE.
        try {
            // If the service has JMS receivers, start them here.
            for (UMOMessageReceiver jmsReceiver : this.getJmsReceivers()) {
                jmsReceiver.start();
            }
        } catch (UMOException ex) {
            throw new AgentRuntimeException(
                LogMessages.UNABLE_TO_START_JMS_RECEIVERS.getLogMessage(
                    this.getDomain(),
                    this.getName()),
                ex);
        }
    }

    /**
     * Retrieves the JMS receivers associated with the underlying object.
     * @return The JMS receivers associated with the underlying object.
     * Returns an empty List if there are no JMS receivers.
     */
    private List<UMOMessageReceiver> getJmsReceivers()
    {
        List<UMOEndpoint> inboundEndpoints =
            this.getMuleHelper().getInboundEndpoints(this.getComponent());
        // Receivers are looked up only on the connector registered as "jmsConnector". The cast
        // fails with a ClassCastException if that connector is not an AbstractConnector.
        AbstractConnector jmsConnector = (AbstractConnector)
            this.getMuleHelper().getConnector(JMS_CONNECTOR);

        List<UMOMessageReceiver> receivers =
            new ArrayList<UMOMessageReceiver>(inboundEndpoints.size());
        UMOMessageReceiver receiver;

        for (UMOEndpoint inboundEndpoint : inboundEndpoints) {
            receiver = jmsConnector.getReceiver(
                this.getComponent(),
                inboundEndpoint);
            // Endpoints with no receiver on that connector are skipped. A component without JMS
            // inbound endpoints therefore yields an empty list, and the stop and start loops do
            // nothing.
            if (receiver != null) {
                receivers.add(receiver);
            }
        }

        return receivers;
    }

    /**
     * Sets the configuration values for the service instance.
     * @param config The configuration values for the service instance. Must not
     * be null.
     */
    private void setConfig(final ServiceConfig config)
    {
        assert config != null;

        this.config = config;
    }

    /**
     * Sets the implementation object for the service instance.
     * @param implementation The implementation object for the service instance.
     * Must not be null.
     */
    private void setImplementation(final Object implementation)
    {
        assert implementation != null;

        this.implementation = implementation;
    }

    /**
     * Sets the backing Mule component for this service instance.
     * @param component The backing Mule component for this service instance.
     * Must not be null.
     */
    private void setComponent(final UMOComponent component)
    {
        assert component != null;

        this.component = component;
    }

    /**
     * Sets the URL to use for accessing the service instance.
     * @param url The URL to use for accessing the service instance. Must not be
     * null.
     */
    private void setUrl(final URI url)
    {
        assert url != null;

        this.url = url;
    }

    /**
     * Retrieves the Queue Manager to be used when enqueuing JMS messages.
     * @return The Queue Manager to use when enqueuing JMS messages.
     * @throws UnsetEntityException If the Queue Manager hasn't been set.
     */
    private QueueManager getQueueManager()
    {
        if (this.queueManager == null) {
            throw new UnsetEntityException("queueManager");
        }

        return this.queueManager;
    }

    /**
     * Retrieves the Mule helper instance.
     * @return The Mule helper instance.
     */
    private MuleHelper getMuleHelper() {
        if (this.muleHelper == null) {
            throw new UnsetEntityException("muleHelper");
        }
        return this.muleHelper;
    }

    /**
     * Sets the current runtime state of the service instance.
     * <p>NOTE: This method is synchronized so that only one thread will change
     * the state. Other threads will wait until the state has been updated and
     * will verify the state change still makes sense.</p>
     * @param runtimeState The runtime state of the service.
     */
    private void setRuntimeState(final RuntimeState runtimeState) {

        assert runtimeState != null;

        Date now = new Date();

        // The first assignment happens in the constructor, before the proxy is shared, so it is
        // done unlocked.
        if (this.runtimeState == null) {
            getLogger().info(LogMessages.RUNTIME_STATE_INITIALIZING.getLogMessage(this.getDomain(), this.getName(), runtimeState));
            this.runtimeState = runtimeState;
            this.setLastChangeTimestamp(now);
        }
        else synchronized (this) {
            // Setting the same state again is a no-op: nothing is logged and the last-change time
            // stays as it was.
            if (this.runtimeState != runtimeState) {
                // Log the change and do the actual state change.
                getLogger().info(LogMessages.RUNTIME_STATE_CHANGING.getLogMessage(this.getDomain(), this.getName(), this.runtimeState, runtimeState));
                this.runtimeState = runtimeState;
                this.setLastChangeTimestamp(now);
            }
        }
    }

    /**
     * Returns the timestamp for when the service was started.
     * @return The timestamp for when the service was started.
     */
    private Date getStartTimestamp() {

        assert this.startTimestamp != null;
        return this.startTimestamp;
    }

    /**
     * Sets the timestamp for when the service was started.
     * @param startTimestamp The timestamp for when the service was started.
     * Must not be null.
     */
    private void setStartTimestamp(final Date startTimestamp) {

        assert startTimestamp != null;

        this.startTimestamp = startTimestamp;
    }

    /**
     * Returns the timestamp for when the service was last changed.
     * @return The timestamp for when the service was last changed.
     */
    private Date getLastChangeTimestamp() {

        assert this.lastChangeTimestamp != null;
        return this.lastChangeTimestamp;
    }

    /**
     * Sets the timestamp for when the service was last changed.
     * @param lastChangeTimestamp The timestamp for when the service was last
     * changed. Must not be null.
     */
    private void setLastChangeTimestamp(final Date lastChangeTimestamp) {

        assert lastChangeTimestamp != null;

        this.lastChangeTimestamp = lastChangeTimestamp;
    }

    /**
     * Returns the timestamp for when the service last received a request.
     * @return The timestamp for when the service last received a request.
     * Will be null if the service has never received a request.
     */
    private Date getLastRequestTimestamp() {

        return this.lastRequestTimestamp;
    }

    /**
     * Sets the timestamp for when the service last received a request.
     * @param lastRequestTimestamp The timestamp for when the service last
     * received a request. Must not be null.
     */
    private void setLastRequestTimestamp(final Date lastRequestTimestamp) {

        assert lastRequestTimestamp != null;

        this.lastRequestTimestamp = lastRequestTimestamp;
    }

    /**
     * Returns the number of requests received by the service.
     * @return The number of requests received by the service.
     */
    private AtomicLong getReceivedRequestCount() {

        return this.receivedRequestCount;
    }

    /**
     * Sets the number of requests received by the service.
     * @param receivedRequestCount The number of requests received by the
     * service. Must not be null.
     */
    private void setReceivedRequestCount(
        final AtomicLong receivedRequestCount) {

        assert receivedRequestCount != null;

        this.receivedRequestCount = receivedRequestCount;
    }

    /**
     * Increments the number of requests received by the service.
     */
    private void incrementReceivedRequestCount() {

        this.receivedRequestCount.incrementAndGet();
    }

    /**
     * Returns the number of requests processed by the service.
     * @return The number of requests processed by the service.
     */
    private AtomicLong getProcessedRequestCount() {

        return this.processedRequestCount;
    }

    /**
     * Sets the number of requests processed by the service.
     * @param processedRequestCount The number of requests processed by the
     * service. Must not be null.
     */
    private void setProcessedRequestCount(
        final AtomicLong processedRequestCount) {

        assert processedRequestCount != null;

        this.processedRequestCount = processedRequestCount;
    }

    /**
     * Increments the number of requests processed by the service.
     */
    private void incrementProcessedRequestCount() {

        this.processedRequestCount.incrementAndGet();
    }

    /**
     * Sets the required APXML tokens for the APXML message.
     * @param apxml The APXML message to set the tokens on. Must not be null.
     * @param isIDSwitchExpected True if we expect that the agent ID might
     * actually be switched.
     */
    private void setRequiredTokens(
        final APXMLMessage apxml,
        final boolean isIDSwitchExpected)
    {
        assert apxml != null;

        String existing_id =
            apxml.getValue("agent_client_id");
        // A missing token is set silently. Only a different existing id is logged, at INFO or WARN
        // depending on isIDSwitchExpected. For example, existing id "a" and own id "b" give one
        // log line, and the token becomes "b".
        if (existing_id != null && !existing_id.equals(this.getId())) {
            // We're switching the agent ID.
            // Only send this at INFO if a change is expected; otherwise warn.
            String message =
                LogMessages.CHANGING_AGENT_CLIENT_ID.getLogMessage(
                    this.getDomain(),
                    this.getName(),
                    existing_id,
                    this.getId(),
                    apxml);
            if (isIDSwitchExpected) {
                this.getLogger().info(message);
            }
            else {
                this.getLogger().warn(message);
            }
        }

        // Ensure we set the latest ID.
        apxml.setToken("agent_client_id", this.getId());
    }

    /**
     * An implementation that does not implement LifeCycleAware gets no startup, suspend, resume or
     * shutdown callbacks; only the proxy's own state changes.
     */
    private boolean isLifecycleAware()
    {
        return this.getImplementation() instanceof LifeCycleAware;
    }

    /**
     * Returns the service's own data map, falling back to the data map of the
     * integration configuration.
     * @return The data map to apply.
     * @throws IllegalStateException If no data map is available.
     */
    private DataMap getDataMap()
    {
        // The service's own data map wins; the integration config is consulted only when that is
        // null.
        final DataMap dataMap = this.getConfig().getDataMap();
        if (dataMap != null) {
            return dataMap;
        }

        try {
            // Any exception while reaching the integration config becomes an IllegalStateException
            // naming the domain and name.
            return this.getConfig().getAPJCIntegrationConfig().getDataMap();
        } catch (Exception e) {
            throw new IllegalStateException(
                LogMessages.NO_DATAMAP.getLogMessage(
                    this.getDomain(),
                    this.getName()));
        }
    }

    /**
     * Sets the service-related script APIs available to the service instance.
     * @param serviceAPI The service-related script APIs available to the
     * service instance. Must not be null.
     */
    private void setServiceAPI(final ServiceAPIImpl serviceAPI)
    {
        assert serviceAPI != null;

        this.serviceAPI = serviceAPI;
    }

    /**
     * Retrieves the service-related script APIs available to the service instance.
     * @return The service-related script APIs available to the service instance.
     */
    private ServiceAPIImpl getServiceAPI()
    {
        assert this.serviceAPI != null;

        return this.serviceAPI;
    }

    /**
     * Sets the logger to be used by the service instance.
     * @param logger The logger to be used by the service instance. May be null.
     */
    private void setLogger(final Logger logger)
    {
        this.logger = logger;
        // Assign the logger to the service API.
        this.getServiceAPI().setLogger(logger);
    }

    /**
     * Returns the services manager containing the service.
     * @return The services manager containing the service.
     */
    private ServicesManager getServicesManager()
    {
        return this.servicesManager;
    }

    /**
     * Handles processing a normal JMS request.
     * @param invocation The request invocation. Must not be null.
     * @return The result of processing the message.
     * @throws ServiceCancellationException If service processing is cancelled.
     * @throws ServiceTimeoutException If the service times out.
     * @throws ServiceInterruptedException If processing is interrupted before
     * the service times out.
     * @throws ServiceInvocationException If the service encountered an error
     * while processing the invocation.
     */
    private UMOMessage handleNormalRequest(final Invocation invocation)
        throws ServiceCancellationException,
            ServiceTimeoutException,
            ServiceInterruptedException,
            ServiceInvocationException
    {
        // Check for overriding the entry method on the target implementation
        // since it might not be compatible.
        this.sanitizeMethodOverride(invocation);
        // The override check must come before execute so a Method the implementation does not have
        // is not invoked on it.
        return this.execute(invocation);
    }

    /**
     * Handles processing a DLQ JMS request.
     * @param invocation The request invocation. Must not be null.
     * @return The result of processing the message.
     * @throws ServiceCancellationException If service processing is cancelled.
     * @throws ServiceTimeoutException If the service times out.
     * @throws ServiceInterruptedException If processing is interrupted before
     * the service times out.
     * @throws ServiceInvocationException If the service encountered an error
     * while processing the invocation.
     */
    private UMOMessage handleDiscardRequest(final Invocation invocation)
        throws ServiceCancellationException,
            ServiceTimeoutException,
            ServiceInterruptedException,
            ServiceInvocationException
    {
        try {
            // Only DiscardAware implementations can take DLQ messages; others get a
            // ServiceInvocationException with a not-implemented cause. An IllegalArgumentException
            // from a non-ActiveMQ payload is not caught here and propagates unwrapped.
            if (this.getImplementation() instanceof DiscardAware) {
                // Get the specialized discard request invocation.
                return this.execute(this.getDiscardInvocation(invocation));
            }
            else {
                throw new ServiceInvocationException(
                    this.getDomain(),
                    this.getName(),
                    new DiscardProcessingNotImplementedException(
                        new UnsupportedOperationException()));
            }
        }
        catch (JMSException ex) {
            throw new ServiceInvocationException(
                this.getDomain(),
                this.getName(),
                new DiscardProcessingException(ex));
        }
    }

    /**
     * Executes a service request, using the configured default timeout for
     * the service.
     * @param invocation The request to execute. Must not be null.
     * @return The result of processing the message.
     * @throws ServiceCancellationException If service processing is cancelled.
     * @throws ServiceTimeoutException If the service times out.
     * @throws ServiceInterruptedException If processing is interrupted before
     * the service times out.
     * @throws ServiceInvocationException If the service encountered an error
     * while processing the invocation.
     */
    private UMOMessage execute(final Invocation invocation)
        throws ServiceCancellationException,
        ServiceTimeoutException,
        ServiceInterruptedException,
        ServiceInvocationException
    {
        // We'll capture the current event and make it so our callable request
        // has access to the same event.
        final UMOEvent event = RequestContext.getEvent();

        try {
            // The invocation runs on the executor pool, and the caller blocks for up to
            // config.getTimeout() milliseconds. For example, a timeout of 30000 waits at most 30
            // seconds before a ServiceTimeoutException.
            final UMOMessage result = executor.execute(
                new Callable<UMOMessage>() {
                    public UMOMessage call() throws Exception {
                        // Since this is on a separate thread, initialize the classloader.
                        ClassLoader origCl = Thread.currentThread()
                            .getContextClassLoader();
                        UMOMessage result = null;
                        try {
                            // The context class loader and the event are set on the pool thread
                            // for this call only. The finally restores the loader and clears the
                            // event, so a reused pool thread carries neither into its next task.
                            Thread.currentThread().setContextClassLoader(
                                ServiceProxyImpl.this.getConfig()
                                    .getClassLoader());
                            RequestContext.setEvent(event);
                            result = invocation.execute();
                        } finally {
                            RequestContext.setEvent(null);
                            Thread.currentThread()
                                .setContextClassLoader(origCl);
                        }

                        return result;
                    }
            	}, config.getTimeout(), TimeUnit.MILLISECONDS);

            // Only successful invocations are counted as processed.
            this.incrementProcessedRequestCount();
            return result;
        }
        catch (CancellationException ex) {
            throw new ServiceCancellationException(
                this.getDomain(),
                this.getName());
        }
        catch (TimeoutException ex) {
            throw new ServiceTimeoutException(
                this.getDomain(),
                this.getName(),
                this.getConfig().getTimeout(),
                ex);
        }
        catch (InterruptedException ex) {
            throw new ServiceInterruptedException(
                this.getDomain(),
                this.getName(),
                ex);
        }
        catch (ExecutionException ex) {
            // Special cases: we might get interruption exceptions during
            // processing.
            if (ex.getCause() instanceof InterruptedException) {
                throw new ServiceInterruptedException(
                    this.getDomain(),
                    this.getName(),
                    (InterruptedException)ex.getCause());
            }
            // Any other failure is reported with the task's original cause, not with the
            // ExecutionException wrapper.
            throw new ServiceInvocationException(
                this.getDomain(),
                this.getName(),
                ex.getCause());
        }
    }

    /**
     * Sanitizes a method override for a method invocation. If an overriding
     * method entry point is in effect and its method cannot be obtained from
     * the implementation, the override is removed from the invocation.
     * @param invocation The invocation to clean up. Must not be null.
     */
    private void sanitizeMethodOverride(final Invocation invocation) {
        assert invocation != null;

        // Only a "method" property holding a java.lang.reflect.Method is checked. Any other value,
        // or no value, leaves the invocation untouched.
        Object method = invocation.getMessage().getProperty("method");
        // Check for overridden method.
        if (method instanceof Method) {
            // We have an override. Is it compatible with our class?
            if (!((Method)method).getDeclaringClass().isAssignableFrom(
                this.getImplementation().getClass()))
            {
                // This is not compatible. Turn off the override.
                invocation.getMessage().setProperty(
                    "MULE_IGNORE_METHOD",
                    Boolean.TRUE);
            }
        }
    }

    /**
     * Starts a task executor associated with this instance.
     */
    private void startExecutor() {

        // Each call replaces the executor reference. The constructor and resume both call this,
        // and getStats reads whichever executor is current.
        this.executor = new TimedThreadPoolExecutor(
            this.config.getId(),
            1,
            Integer.MAX_VALUE,
            0L);
    }

    /**
     * Stops a task executor associated with this instance.
     * @param interrupt True to cause service invocations to be interrupted
     * if still running.
     */
    private void stopExecutor(final boolean interrupt) {

        // Just shutdown the thread pool.
        if (interrupt) {
            this.executor.shutdownNow();
        }
        else {
            this.executor.shutdown();
        }
    }

    /**
     * Determines whether the specified invocation came from the Dead Letter
     * Queue.
     * @param invocation The invocation to check.
     * @return True if the specified invocation came from the DLQ, otherwise
     * false.
     */
    private boolean isDiscardRequest(final Invocation invocation)
    {
        assert invocation != null;

        // This is a case-sensitive prefix test on the endpoint address: "DLQ.orders" is a discard
        // request, while "orders" and "dlq.orders" are not.
        return invocation.getEvent().getEndpoint().getEndpointURI()
            .getAddress().startsWith("DLQ.");
    }

    /**
     * Retrieves an Invocation object for discarding a request for the given
     * service.
     * @param invocation The request invocation to discard.
     * @return The invocation for discarding the request.
     * @throws IllegalArgumentException If the message payload is not an
     * ActiveMQObjectMessage.
     */
    private Invocation getDiscardInvocation(final Invocation invocation)
        throws JMSException
    {
        assert invocation != null;
        assert invocation.getMessage() != null;

        final UMOMessage message = invocation.getMessage();

        // The payload should be an ActiveMQObjectMessage.
        if (!(message.getPayload() instanceof ActiveMQObjectMessage))
        {
            throw new IllegalArgumentException(
                LogMessages.SERVICE_UNEXPECTED_MESSAGE_PAYLOAD.getLogMessage(
                    message.getPayload().getClass().getName(),
                    ActiveMQObjectMessage.class.getName()));
        }
        final ActiveMQObjectMessage jmsMessage =
            (ActiveMQObjectMessage)message.getPayload();

        // Create a wrapped invocation object to invoke the discard method.
        return new Invocation(this.getComponent().getDescriptor(), message, null)
        {
            // The wrapper ignores the original target method and always calls discard on the
            // implementation with the JMS message. The original UMO message is returned as the
            // result.
            @Override
            public UMOMessage execute() throws UMOException
            {
                try {
                    // Invoke the discard method of the service.
                    discardMethod.invoke(
                        ServiceProxyImpl.this.getImplementation(),
                        jmsMessage);
                }
                catch (Exception ex) {
                    // Reflection failures and exceptions thrown inside discard both become a
                    // ComponentException, which execute then reports as a
                    // ServiceInvocationException.
                    throw new ComponentException(
                        CoreMessages.failedToInvoke(
                            ServiceProxyImpl.this.getComponent().getClass().getName()),
                        message,
                        ServiceProxyImpl.this.getComponent(),
                        ex);
                }

                return message;
            }
        };
    }
}
