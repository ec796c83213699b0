package com.telviro.integrationagent;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.apxml.APXMLToken;
import com.telviro.integrationagent.exceptions.TelviRoWebServiceException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.jms.QueueManager;
import com.telviro.integrationagent.services.ProxyConfig;
import com.telviro.integrationagent.services.RuntimeState;
import com.telviro.integrationagent.services.ServiceProxy;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.APXMLMessageList;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.APXMLService;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.APXMLServiceList;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.ReceiveAPXML;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.ReceiveAPXMLReturn;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.SubmitAPXML;
import com.telviro.integrationagent.soap.ExchangeAPXMLWebServiceStub.SubmitAPXMLReturn;
import com.telviro.integrationagent.soap.WebServiceAuth;
import com.telviro.integrationagent.timer.IntervalTimer;
import com.telviro.integrationagent.timer.ResilientTimerImpl;
import com.telviro.integrationagent.timer.ResilientTimerImpl.FatalError;
import com.telviro.integrationagent.util.NetUtils;
import com.telviro.integrationagent.util.StringUtils;

import java.net.URI;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.transport.http.HttpTransportProperties;

/**
 * Manages the sending and receiving of messages between the integration agent
 * and the telviro server.
 */
public class MessageExchangerImpl extends IntegrationAgentObject implements MessageExchanger
{

    /**
     * The format to use to obtain the client timestamps
     */
    private static SimpleDateFormat CLIENT_TIMESTAMP_FORMAT = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");

    /**
     * The name to give the message exchange timer.
     */
    private static final String EXCHANGE_TIMER_NAME = "MessageExchange";
    /**
     * In seconds. This is the interval used while the server reports that the throttle is
     * exceeded.
     */
    private static final long THROTTLED_EXCHANGE_INTERVAL = 60;

    /**
     * Timeout for a single message exchange, in seconds.
     */
    private long exchangeTimeout = DEFAULT_EXCHANGE_TIMEOUT;
    /**
     * Default value for exchange timout in seconds.
     */
    private static final long DEFAULT_EXCHANGE_TIMEOUT = 300;

    /**
     * Default value for the maximum number of messages allowed in a “submit” or “receive” call.
     */
    private static final int DEFAULT_EXCHANGE_SIZE = 10;

    /**
     * Default value for the number of times to try resending a message to the telviro server.
     */
    private static final int DEFAULT_MAX_RETRIES = 1;

    /**
     * Response received from the telviro server indicating success.
     */
    private static final String RESPONSE_OK = "OK";

    /**
     * "method" token of response received from the telviro server indicating success
     */
    private static final String METHOD_OK = "OK";

    /**
     * The response received from the telviro server when throttled.
     */
    private static final String SUBCLASS_THROTTLE_EXCEEDED = "THROTTLE_EXCEEDED";

    /*
     *
     * These values are obsolete, but maintained so we can still identify OLD throttle responses
     *
     */
    private static final String DATA_ELEMENT_ERROR_TEXT = "errortext";
    private static final String THROTTLE_EXCEEDED_ERROR = "THROTTLE EXCEEDED";

    /**
     * The agent identifier assigned to this integration agent. This agent identifier uniquely identifies
     * this integration agent to the telviro server.
     */
    private String agentId;

    /**
     * The maximum number of messages to exchange with the telviro server.
     */
    private int size;

    /**
     * The location of the client web service on the telviro server.
     */
    private URI webServerUrl;

    /**
     * The maximum number of times to resend a message to the telviro server.
     */
    private int maxRetries;

    /**
     * Provides access to the data in the message queues.
     */
    private QueueManager queueManager;

    /**
     * Provides access to the service proxies.
     */
    private ServicesManager servicesManager;

    /**
     * The timer used to periodically exchange messages with the telviro server.
     */
    private IntervalTimer exchangeTimer;

    /**
     * The web service stub used to exchange messsages.
     */
    private ExchangeAPXMLWebServiceStub wsStub;

    /**
     * The web service stub interface used to send messages to the telviro server.
     */
    private SubmitAPXML submitApxml;

    /**
     * The web service stub interface used to receive messages from the telviro server.
     */
    private ReceiveAPXML receiveApxml;

    /**
     * Buffer used to accumulate messages to send to be sent to the telviro server.
     */
    private List<String> apxmlBuf;

    /**
     * Buffer used to accumulate messages being sent to the telviro server.
     */
    private List<ObjectMessage> messageBuf;

    /**
     * Buffer used to accumulate services eligible to be polled.
     */
    private List<APXMLService> serviceBuf;

    /**
     * Configuration information so the integration agent can use a proxy server
     */
    private ProxyConfig proxyConfig;

    /**
     * Configuration manager providing the exchange interval
     */
    private ConfigurationManager configuration;

    /**
     * While true, updateExchangeInterval may change the timer. Throttle responses set it, and
     * successful or retried submits clear it.
     */
    private boolean throttled;

    /**
     * Initialize a new MessageExchangerImpl
     *
     * @throws AxisFault
     */
    public MessageExchangerImpl() throws AxisFault
    {
        setWsStub(new ExchangeAPXMLWebServiceStub());
        // Repeated exchanges reuse one HTTP client instead of creating a new one per call.
        getWsStub()._getServiceClient()
            .getOptions()
            .setProperty("REUSE_HTTP_CLIENT", Boolean.TRUE);

        // create SubmitAPXML stub
        setSubmitApxml(new SubmitAPXML());
        // The message and service lists must exist before the setters fill them. The stubs
        // themselves must exist before setSize, setAgentId, setWsAuth and setClientIdentity, all
        // of which write into them.
        getSubmitApxml().setMessages(new APXMLMessageList());

        // create ReceiveAPXML stub
        setReceiveApxml(new ReceiveAPXML());
        getReceiveApxml().setServices(new APXMLServiceList());

        // create service buffer
        setServiceBuf(new ArrayList<APXMLService>());

        // set default exchange size
        setSize(DEFAULT_EXCHANGE_SIZE);

        // set default properties for client web service URI and maximum number of retries
        setWebServerUrl(null);
        // With a null URL, doExchange skips all communication until setWebServerUrl supplies an
        // endpoint.
        setMaxRetries(DEFAULT_MAX_RETRIES);

        // setup client ip and os user
        setClientIdentity();
    }

    /**
     * Sets the queue manager.
     *
     * @param queueManager
     */
    public void setQueueManager(QueueManager queueManager)
    {
        if (queueManager == null)
            throw new NullArgumentException("queueManager");
        this.queueManager = queueManager;
    }

    /**
     * Sets the services manager.
     *
     * @param servicesManager
     */
    public void setServicesManager(ServicesManager servicesManager)
    {
        if (servicesManager == null)
            throw new NullArgumentException("servicesManager");
        this.servicesManager = servicesManager;
    }

    /**
     * Sets the maximum number of times to resend a message.
     *
     * @param maxRetries
     */
    public void setMaxRetries(int maxRetries)
    {
        // Zero is allowed and means a failed message is never resent.
        if (maxRetries < 0)
            throw new IllegalArgumentException(LogMessages.MESSAGE_EXCHANGER_INVALID_MAX_RETRIES.getLogMessage(maxRetries));
        this.maxRetries = maxRetries;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.telviro.integrationagent.MessageExchanger#setAgentId(java.lang
     * .String)
     */
    public void setAgentId(String agentId)
    {
        // The same agent id goes into the receive stub here and into each submitted message as its
        // agent_application_id token.
        StringUtils.ensureNonEmpty("agentId", agentId);
        this.agentId = agentId;
        // set agent id field for ReceiveAPXML stub's exchange_agent_id field
        getReceiveApxml().setAgentId(agentId);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.telviro.integrationagent.MessageExchanger#setWsAuth(com.telviro
     * .integrationagent.soap.WebServiceAuth)
     */
    public void setWsAuth(WebServiceAuth wsAuth)
    {
        // The credential values are read once into both stubs. Call this again to change them.
        super.setWsAuth(wsAuth);

        // set user, pass, and company fields in SubmitAPXML and ReceiveAPXML
        // stubs
        getSubmitApxml().setUser(wsAuth.getUser());
        getSubmitApxml().setPassword(wsAuth.getPassword());
        getSubmitApxml().setCompany(wsAuth.getCompany());
        getReceiveApxml().setUser(wsAuth.getUser());
        getReceiveApxml().setPassword(wsAuth.getPassword());
        getReceiveApxml().setCompany(wsAuth.getCompany());
    }

    /*
     * (non-Javadoc)
     * @see
     * com.telviro.integrationagent.MessageExchanger#setExchangeInterval(
     * long)
     */
    public void setExchangeInterval(long interval)
    {
        // Zero is accepted. Before start, or after stop, no timer exists and the value is ignored,
        // because start reads the interval from the configuration.
        if (interval < 0)
            throw new IllegalArgumentException(LogMessages.MESSAGE_EXCHANGER_INVALID_INTERVAL.getLogMessage(interval));

        synchronized (this)
        {
            if (getExchangeTimer() != null)
                getExchangeTimer().updateInterval(interval, TimeUnit.SECONDS);
        }
    }

    /**
     * Sets the timeout for the exchange timer, in seconds.
     *
     * @param timeout
     */
    public void setExchangeTimeout(long timeout)
    {
        // This is read only when start creates the timer, so a change after start does not affect
        // the running timer.
        if (timeout <= 0)
            throw new IllegalArgumentException(LogMessages.MESSAGE_EXCHANGER_INVALID_TIMEOUT.getLogMessage(timeout));
        exchangeTimeout = timeout;
    }

    /*
     * (non-Javadoc)
     * @see com.telviro.integrationagent.MessageExchanger#setSize(int)
     */
    public void setSize(int size)
    {
        // One value limits both the size of the outbound dequeue batches and the maxNumReturned
        // requested from the server. The buffers are replaced, not resized.
        if (size <= 0)
            throw new IllegalArgumentException(LogMessages.MESSAGE_EXCHANGER_INVALID_EXCHANGE_SIZE.getLogMessage(size));
        this.size = size;
        setApxmlBuf(new ArrayList<String>(size));
        setMessageBuf(new ArrayList<ObjectMessage>(size));

        // set maxNumReturned element of ReceiveAPXML stub
        getReceiveApxml().setMaxNumReturned(size);
    }

    public boolean isThrottled()
    {
        return throttled;
    }

    public void setThrottled(final boolean throttled)
    {
        this.throttled = throttled;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.telviro.integrationagent.MessageExchanger#setWebServerUrl(java
     * .net.URI)
     */
    public void setWebServerUrl(URI url)
    {
        webServerUrl = url;
        // A null URL leaves the client's previous target in place, but doExchange reads the field
        // and still skips exchanges.
        if (webServerUrl != null)
            // set URL of web service endpoint
            getWsStub()._getServiceClient()
                .setTargetEPR(new EndpointReference(url.toString()));
    }

    /*
     * (non-Javadoc)
     * @see com.telviro.integrationagent.Agent#start()
     */
    public void start()
    {
        // A second start while a timer exists does nothing. setConfiguration must have been called
        // first, because the interval is read from it here.
        synchronized (this)
        {
            if (getExchangeTimer() == null)
            {
                Runnable doExchange = new Runnable()
                {
                    public void run()
                    {
                        doExchange();
                    }
                };
                Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler()
                {

                    public void uncaughtException(Thread t, Throwable ex)
                    {
                        // A FatalError marks the whole agent as failed. Any other throwable is
                        // reported only as a failure of this periodic task.
                        if (ex instanceof FatalError)
                            getHealthMonitor().agentFailed(ex);
                        else
                            getHealthMonitor().periodicTaskFailed(EXCHANGE_TIMER_NAME, ex);
                    }
                };

                setExchangeTimer(new ResilientTimerImpl(EXCHANGE_TIMER_NAME,
                    doExchange,
                    this.configuration.getExchangeIntervalInSeconds(),
                    getExchangeTimeout(),
                    TimeUnit.SECONDS,
                    exceptionHandler));

                getExchangeTimer().start();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telviro.integrationagent.Agent#stop()
     */
    public void stop()
            throws InterruptedException
    {
        synchronized (this)
        {
            if (getExchangeTimer() != null)
            {
                getExchangeTimer().shutdown();
                // This waits without limit for a running exchange to finish. It then clears the
                // field so a later start can create a new timer.
                getExchangeTimer().awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                setExchangeTimer(null);
            }
        }
    }

    /**
     * Gets the timeout for the exchange timer, in seconds.
     *
     * @return
     */
    private long getExchangeTimeout()
    {
        assert exchangeTimeout > 0;
        return exchangeTimeout;
    }

    /**
     * Gets the exchange timer for sending and receiving messages
     * from the telviro server.
     *
     * @return
     */
    private IntervalTimer getExchangeTimer()
    {
        return exchangeTimer;
    }

    /**
     * Sets the exchange timer to use to periodically send and receive messages
     * from the telviro server.
     *
     * @param timer
     */
    private void setExchangeTimer(IntervalTimer timer)
    {
        exchangeTimer = timer;
    }

    /**
     * Returns the telviro server's client web service URL.
     *
     * @return
     */
    private URI getWebServerUrl()
    {
        return webServerUrl;
    }

    /**
     * Returns the size of the message buffer used by this exchange.
     *
     * @return
     */
    private int getSize()
    {
        return size;
    }

    /**
     * Does an exchange with the telviro server, resending outbound messages and looking
     * for new inbound messages.
     */
    private void doExchange()
    {
        // Every Exception is caught and logged here, so only Errors, such as FatalError, reach the
        // timer's uncaught-exception handler.
        this.getLogger().info(LogMessages.MESSAGE_EXCHANGER_BEGIN.getLogMessage());

        try
        {
            // set timestamp in stubs
            setClientTimestamp();

            // get telviro server's web service URI
            URI url = getWebServerUrl();
            // Without a URL, nothing is submitted or received, yet the exchange is still logged as
            // successful.
            if (url != null)
            {
                this.getLogger().info(LogMessages.MESSAGE_EXCHANGER_AP.getLogMessage(getSize(),
                                                                                    url));
                // send serialized messages in message buffer (if any)
                doSubmit(url);
                // receive inbound messages from server and enqueue
                doReceive();
            }
            else
                this.getLogger().info(LogMessages.MESSAGE_EXCHANGER_NO_AP.getLogMessage());

            this.getLogger().info(LogMessages.MESSAGE_EXCHANGER_SUCCESS.getLogMessage(this.configuration.getExchangeIntervalInSeconds()));
        }
        catch (Exception ex)
        {
            this.getLogger().error(LogMessages.MESSAGE_EXCHANGER_FAILURE.getLogMessage(this.configuration.getExchangeIntervalInSeconds()),
                                   ex);
        }
    }

    /**
     * Submits messages in the outbound queue to the telviro server.
     *
     * @param url
     * @throws Exception
     */
    private void doSubmit(URI url)
            throws Exception
    {
        List<ObjectMessage> messageBuf = getMessageBuf();
        messageBuf.clear();
        // Messages waiting for retry are sent first, each group in its own SubmitAPXML call of at
        // most size messages. With the default size of 10, one exchange can submit up to 20
        // messages.
        Session session = getQueueManager().dequeueRetryOutbound(messageBuf, getSize());
        submitApxml(url, session, messageBuf);
        // The buffer is shared between the two batches, so it must be emptied before the second
        // dequeue.
        messageBuf.clear();
        session = getQueueManager().dequeueOutbound(messageBuf, getSize());
        submitApxml(url, session, messageBuf);
    }

    /**
     * Submits the given messages to the telviro server.
     *
     * @param url
     * @param session The session used to obtain the messages
     * @param messageBuf Message list
     * @throws Exception
     * @throws JMSException
     * @throws RemoteException
     * @throws TelviRoWebServiceException
     */
    private void submitApxml(URI url, Session session, List<ObjectMessage> messageBuf)
            throws Exception, JMSException, RemoteException, TelviRoWebServiceException
    {
        List<String> apxmlBuf = getApxmlBuf();
        apxmlBuf.clear();

        // Whatever happens below, including an empty batch, a failed call or a non-OK status, the
        // finally block recovers the session. Messages not acknowledged in processSubmitResponse
        // are therefore redelivered, so a whole batch that fails is offered again on a later
        // exchange.
        try
        {
            if (messageBuf.size() > 0)
            {
                this.getLogger().info(LogMessages.MESSAGE_EXCHANGER_SUBMITTING_COUNT.getLogMessage(messageBuf.size()));

                // convert ObjectMessages to XML messages
                for (ObjectMessage message : messageBuf)
                {
                    // Every outbound ObjectMessage is expected to carry an APXMLMessage. Any other
                    // payload throws, and the whole batch is recovered.
                    APXMLMessage apxml = (APXMLMessage)message.getObject();

                    // set agent_application_id (i.e. originating agent) token in messages
                    apxml.setToken("agent_application_id", getAgentId());
                    apxmlBuf.add(apxml.toString());
                }

                if (getLogger().isDebugEnabled())
                {
                    for (String apxml : apxmlBuf)
                        this.getLogger().debug(LogMessages.MESSAGE_EXCHANGER_SUBMITTING.getLogMessage(apxml));
                }

                // Each non-empty submit is recorded, and the timer is then set to the configured
                // interval. Unlike updateExchangeInterval, setExchangeInterval ignores the
                // throttled flag, so this also replaces a throttled interval.
                this.configuration.nonEmptyAPXMLExchangeHappened();
                this.setExchangeInterval(this.configuration.getExchangeIntervalInSeconds());

                // put the serialized messages into the SubmitAPXML stub
                getSubmitApxml().getMessages().setApxml(apxmlBuf.toArray(new String[apxmlBuf.size()]));

                // The proxy settings go into the options of the shared service client, so they
                // also apply to the receive call. Once set, they stay on the client for later
                // calls.
                if (this.getProxyConfig() != null && this.getProxyConfig().isProxyEnabled())
                {
                    // This is logged at info level but only when debug logging is enabled.
                    if (getLogger().isDebugEnabled())
                        this.getLogger().info(LogMessages.COMMUNICATIONS_PROXY_SERVER.getLogMessage(this.getProxyConfig().getHost(),
                                                                                                    Integer.toString(this.getProxyConfig().getPort()),
                                                                                                    this.getProxyConfig().getUsername()));

                    HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();

                    // set properties
                    proxyProperties.setProxyName(this.getProxyConfig().getHost());      // host
                    proxyProperties.setProxyPort(this.getProxyConfig().getPort());      // port

                    proxyProperties.setDomain(this.getProxyConfig().getNtlmDomain());   // domain
                    proxyProperties.setUserName(this.getProxyConfig().getUsername());   // username
                    proxyProperties.setPassWord(this.getProxyConfig().getPassword());   // password

                    getWsStub()._getServiceClient().getOptions().setProperty("PROXY", proxyProperties);
                }

                // call the SubmitAPXML web service
                SubmitAPXMLReturn response = getWsStub().SubmitAPXML(getSubmitApxml()).get_return();
                // check for errors
                if (!response.getStatus().equals(RESPONSE_OK))
                    throw new TelviRoWebServiceException("SubmitAPXML", response
                        .getStatus(), response.getDescription());

                // Responses are paired by position with apxmlBuf and messageBuf, so the i-th
                // response belongs to the i-th submitted message. If the array is null, no message
                // in the batch is acknowledged here, and all of them are redelivered after the
                // recover.
                String[] responses = response.getResponses().getApxml();

                if (getLogger().isDebugEnabled())
                    for (int i = 0; responses != null && i < responses.length; i++)
                        this.getLogger().debug(LogMessages.MESSAGE_EXCHANGER_SUBMITTED.getLogMessage(apxmlBuf.get(i),
                                                                                                    responses[i]));

                // go through each submit response and process it
                for (int i = 0; responses != null && i < responses.length; i++)
                    processSubmitResponse(messageBuf.get(i), responses[i], url);
            }
        }
        finally
        {
            // recover the session so unacknowledged messages are redelivered
            session.recover();
        }
    }

    /**
     * Processes a response from the telviro server for a single message.
     *
     * @param request The original request
     * @param response The server response
     * @param url URL of web service from which response came
     * @throws Exception
     */
    private void processSubmitResponse(ObjectMessage request, String response, URI url)
            throws Exception
    {
        // if the response is error message then handle specially
        APXMLMessage apxmlResponse = ((response.length() > 0) ? new APXMLMessageImpl(response) : null);
        // An empty response string leaves apxmlResponse null and counts as success: the request is
        // acknowledged and its queue unmarked, but nothing is enqueued inbound and the throttle
        // state is left unchanged.
        if (apxmlResponse != null && !apxmlResponse.getMethod().equals(METHOD_OK))
        {
            // A throttle is recognised either by the subclass or by the older form, where the
            // errortext token equals THROTTLE_EXCEEDED_ERROR. Both paths are handled the same way.
            if ((apxmlResponse.getSubclass() != null && apxmlResponse.getSubclass().equals(SUBCLASS_THROTTLE_EXCEEDED)) ||
                (apxmlResponse.getToken(DATA_ELEMENT_ERROR_TEXT) != null && apxmlResponse.getToken(DATA_ELEMENT_ERROR_TEXT).getValue() != null && apxmlResponse.getToken(DATA_ELEMENT_ERROR_TEXT).getValue().equals(THROTTLE_EXCEEDED_ERROR)))
            {
                // A throttled request is neither acknowledged nor checked against maxRetries. It
                // stays on the queue, and the recover in submitApxml offers it again. This path
                // passes false and ignores the returned count, while the ordinary failure path
                // below passes true and uses it.
                getQueueManager().markOutboundQueueForRetry(request.getJMSDestination(), false);
                this.getLogger().warn(LogMessages.MESSAGE_EXCHANGER_THROTTLE_EXCEEDED.getLogMessage(request.getObject(),
                    response));
                // The flag must be set before updateExchangeInterval, which changes the timer only
                // while throttled is true. In the opposite order the exchange would not slow to
                // THROTTLED_EXCHANGE_INTERVAL.
                this.setThrottled(true);
                updateExchangeInterval(THROTTLED_EXCHANGE_INTERVAL);
                return;
            }

            int numRetries = getQueueManager().markOutboundQueueForRetry(request
                .getJMSDestination(), true);
            // For example, with maxRetries 1, a returned count of 0 keeps the message for another
            // try, and a count of 1 falls through to acknowledgment. With maxRetries 0, the first
            // failure is final.
            if (numRetries < getMaxRetries())
            {
                this.getLogger().warn(LogMessages.MESSAGE_EXCHANGER_RETRY.getLogMessage(request.getObject(),
                    response,
                    getMaxRetries(),
                    (numRetries + 1)));
                // leave request message on the queue
                // this failure doesn't throttle exchange
                updateExchangeInterval(this.configuration.getExchangeIntervalInSeconds());
                // This must come after updateExchangeInterval. While the flag is still true, the
                // timer is put back to the configured interval. Once it is cleared,
                // updateExchangeInterval does nothing.
                setThrottled(false);
                return;
            }
            else
                this.getLogger().error(LogMessages.MESSAGE_EXCHANGER_NO_RETRY.getLogMessage(request
                    .getObject(), response, getMaxRetries()));
        }
        // remove message from outbound queue if it was successfully delivered
        // or if we've exhausted all retry attempts
        request.acknowledge();
        // This runs for successes, empty responses and requests whose retries are exhausted. It
        // clears the retry marking so the destination is dequeued as ordinary outbound again.
        getQueueManager().unmarkOutboundQueueForRetry(request.getJMSDestination());

        // queue APXML message response (if not null)
        if (apxmlResponse != null)
        {
            // The source token records which endpoint produced the response, as "telviro: "
            // followed by the URL.
            apxmlResponse.setToken("apia_source",
                "telviro: " + url,
                APXMLToken.Type.STRING);
            getQueueManager().enqueueInbound(apxmlResponse);
            // As in the retry path, the interval is reset before the flag is cleared. Otherwise
            // the throttled interval would remain on the timer.
            updateExchangeInterval(this.configuration.getExchangeIntervalInSeconds());
            setThrottled(false);
        }
    }

    /**
     * Updates the time between message exchanges with the telviro server.
     *
     * @param interval the time between message exchanges in seconds
     */
    private synchronized void updateExchangeInterval(long interval)
    {
        // Only a running timer in the throttled state is changed. Calls made while not throttled
        // are ignored, so the order of setThrottled and this method matters to every caller.
        if (getExchangeTimer() != null && isThrottled())
        {
            getExchangeTimer().updateInterval(interval, TimeUnit.SECONDS);
            this.getLogger().warn(LogMessages.CONFIGURING_AGENT_MESSAGE_EXCHANGER_INTERVAL.getLogMessage(interval));
        }
    }

    /**
     * Checks for new messages from the telviro server and adds them to the inbound message queue.
     *
     * @throws Exception
     */
    private void doReceive()
            throws Exception
    {
        // clear list
        getServiceBuf().clear();
        // iterate over available proxies
        Iterator<ServiceProxy> iter = getServicesManager().getProxies();
        // Only ACTIVE proxies are polled. serviceBuf keeps this list until the next receive, and
        // getOutboundQueueSize reads the same list.
        while (iter.hasNext())
        {
            ServiceProxy proxy = iter.next();
            // only active services are polled
            if (proxy.getRuntimeState() == RuntimeState.ACTIVE)
            {
                APXMLService service = new APXMLService();
                service.setDomain(proxy.getDomain());
                service.setServiceName(proxy.getName());
                getServiceBuf().add(service);
            }
        }

        if (this.getProxyConfig() != null && this.getProxyConfig().isProxyEnabled())
        {
            if (getLogger().isDebugEnabled())
                this.getLogger().info(LogMessages.COMMUNICATIONS_PROXY_SERVER.getLogMessage(this.getProxyConfig().getHost(),
                                                                                            Integer.toString(this.getProxyConfig().getPort()),
                                                                                            this.getProxyConfig().getUsername()));

            HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();

            // set properties
            proxyProperties.setProxyName(this.getProxyConfig().getHost());      // host
            proxyProperties.setProxyPort(this.getProxyConfig().getPort());      // port

            proxyProperties.setDomain(this.getProxyConfig().getNtlmDomain());   // domain
            proxyProperties.setUserName(this.getProxyConfig().getUsername());   // username
            proxyProperties.setPassWord(this.getProxyConfig().getPassword());   // password

            getWsStub()._getServiceClient().getOptions().setProperty("PROXY", proxyProperties);
        }

        // configure the ReceiveAPXML stub's list of eligible services
        // submit the request to the SOAP server
        getReceiveApxml().getServices().setServices(getServiceBuf().toArray(new APXMLService[getServiceBuf().size()]));
        // The call is made even when no service is active, with an empty service array.
        ReceiveAPXMLReturn response = getWsStub().ReceiveAPXML(getReceiveApxml()).get_return();

        // check response for errors
        if (!response.getStatus().equals(RESPONSE_OK))
            throw new TelviRoWebServiceException("ReceiveAPXML", response
                .getStatus(), response.getDescription());

        // get response messages
        String[] responses = response.getResponses().getApxml();

        // There is only one apxml entry and it is null. It needs to be
        // changed to a valid empty list.
        if (responses != null && responses.length > 0 && responses[0] == null)
            responses = null;

        // record whether this exchange returned any entries
        if (responses != null && responses.length > 0)
            this.configuration.nonEmptyAPXMLExchangeHappened();
        else
            this.configuration.emptyAPXMLExchangeHappened();

        // The interval derived from the configuration after this receive replaces whatever the
        // timer was using, unless a submit response has throttled the agent.
        if (!isThrottled())
            this.setExchangeInterval(this.configuration.getExchangeIntervalInSeconds());
        this.getLogger().debug(LogMessages.MESSAGE_EXCHANGER_CONFIGURATION.getLogMessage(this.configuration));

        this.getLogger().info(LogMessages.MESSAGE_EXCHANGER_RECEIVED_COUNT.getLogMessage(responses != null ? responses.length
                                                                                                              : 0));

        if (getLogger().isDebugEnabled())
            for (int i = 0; responses != null && i < responses.length; i++)
                this.getLogger().debug(LogMessages.MESSAGE_EXCHANGER_RECEIVED.getLogMessage(responses[i]));

        // go through each received message and parse them
        for (int i = 0; responses != null && i < responses.length; i++)
            processReceiveResponse(responses[i]);
    }

    /**
     * Parses the given response from the telviro server.
     *
     * @param response The server response.
     * @throws Exception
     */
    private void processReceiveResponse(String response)
            throws Exception
    {
        // Unlike a submit response, the source token here carries no URL.
        APXMLMessage apxmlResponse = new APXMLMessageImpl(response);
        apxmlResponse.setToken("apia_source", "telviro: ");
        // put XML message onto the inbound queue
        getQueueManager().enqueueInbound(apxmlResponse);
    }

    /**
     * Gets this integration agent's agent identifier so the telviro server can uniquely identify this agent.
     *
     * @return
     */
    private String getAgentId()
    {
        return agentId;
    }

    /**
     * Gets the maximum number of times to attempt to send a given message to the telviro server.
     *
     * @return
     */
    private int getMaxRetries()
    {
        // Asserts are checked only when assertions are enabled. setMaxRetries already rejects
        // negative values.
        assert maxRetries >= 0;
        return maxRetries;
    }

    /**
     * Gets the queue manager of the application. The queue manager provides
     * access to the message queues used to submit messages to and receive
     * message from the telviro server.
     *
     * @return
     */
    private QueueManager getQueueManager()
    {
        // Throws if setQueueManager was never called.
        if (queueManager == null)
            throw new UnsetEntityException("queueManager");
        return queueManager;
    }

    /**
     * Gets the services manager of the application. The service manager provides
     * access to the service proxies whose messages are exchanged.
     *
     * @return
     */
    private ServicesManager getServicesManager()
    {
        // Throws if setServicesManager was never called.
        if (servicesManager == null)
            throw new UnsetEntityException("servicesManager");
        return servicesManager;
    }

    /*
     * Accessor/mutator methods for SOAP-related values.
     */

    /**
     * Sets the ExchangeAPXMLWebServiceStub used to exchange messages initialized by this
     * integration agent and the telviro server.
     *
     * @param wsStub
     */
    private void setWsStub(ExchangeAPXMLWebServiceStub wsStub)
    {
        assert wsStub != null;
        this.wsStub = wsStub;
    }

    /**
     * Gets the ExchangeAPXMLWebServiceStub used to exchange messages initialized by this
     * integration agent and the telviro server.
     *
     * @return
     */
    private ExchangeAPXMLWebServiceStub getWsStub()
    {
        assert wsStub != null;
        return wsStub;
    }

    /**
     * Sets the SubmitAPXML stub used to send messages to the telviro server.
     *
     * @param submitApxml
     */
    private void setSubmitApxml(SubmitAPXML submitApxml)
    {
        assert submitApxml != null;
        this.submitApxml = submitApxml;
    }

    /**
     * Gets the SubmitAPXML stub used to send messages to the telviro server.
     *
     * @return
     */
    private SubmitAPXML getSubmitApxml()
    {
        assert submitApxml != null;
        return submitApxml;
    }

    /**
     * Sets the ReceiveAPXML stub used to receive messages from the telviro server.
     *
     * @param receiveApxml
     */
    private void setReceiveApxml(ReceiveAPXML receiveApxml)
    {
        assert receiveApxml != null;
        this.receiveApxml = receiveApxml;
    }

    /**
     * Gets the ReceiveAPXML stub used to receive messages from the telviro server.
     *
     * @return
     */
    private ReceiveAPXML getReceiveApxml()
    {
        assert receiveApxml != null;
        return receiveApxml;
    }

    /**
     * Sets buffer used to accumulate serialized messages to submit.
     *
     * @param apxmlBuf
     */
    private void setApxmlBuf(List<String> apxmlBuf)
    {
        assert apxmlBuf != null;
        this.apxmlBuf = apxmlBuf;
    }

    /**
     * Gets the buffer used to accumulate serialized messages to submit.
     *
     * @return
     */
    private List<String> getApxmlBuf()
    {
        assert apxmlBuf != null;
        return apxmlBuf;
    }

    /**
     * Sets buffer used to accumulate dequeued outbound messages.
     *
     * @param messageBuf
     */
    private void setMessageBuf(List<ObjectMessage> messageBuf)
    {
        assert messageBuf != null;
        this.messageBuf = messageBuf;
    }

    /**
     * Gets buffer used to accumulate dequeued outbound messages.
     *
     * @return
     */
    private List<ObjectMessage> getMessageBuf()
    {
        assert messageBuf != null;
        return messageBuf;
    }

    /**
     * Sets the buffer used to accumulate services eligible to be polled.
     *
     * @param serviceBuf
     */
    private void setServiceBuf(List<APXMLService> serviceBuf)
    {
        assert serviceBuf != null;
        this.serviceBuf = serviceBuf;
    }

    /**
     * Gets the buffer used to accumulate services eligible to be polled.
     *
     * @return
     */
    private List<APXMLService> getServiceBuf()
    {
        assert serviceBuf != null;
        return serviceBuf;
    }

    /**
     * Sets the client IP and OS user in the SubmitAPXML and ReceiveAPXML stub.
     */
    private void setClientIdentity()
    {
        try
        {
            // obtain the local ip and host name to use as client ip and os user
            String clientIP = NetUtils.getComputerIP();
            String clientOSUser = NetUtils.getComputerName();

            // set client ip and os user fields in submitApxml stub
            getSubmitApxml().setClientIP(clientIP);
            getSubmitApxml().setClientOSUser(clientOSUser);
            // set client ip and os user fields in receiveApxml stub
            getReceiveApxml().setClientIP(clientIP);
            getReceiveApxml().setClientOSUser(clientOSUser);
        }
        catch (UnknownHostException ex)
        {
            // use "unknown"
            this.getLogger().warn(LogMessages.MESSAGE_EXCHANGER_NO_CLIENT_IP.getLogMessage(ex.getMessage()));

            // Only the client IP falls back to "unknown". The OS user field stays as it was.
            getSubmitApxml().setClientIP("unknown");
            getReceiveApxml().setClientIP("unknown");
        }
    }

    /**
     * Sets the client timestamp in the format "dd/MM/yyyy h:mm:ss a". This timestamp is
     * set in both SubmitAPXML and ReceiveAPXML stubs. The timestamp is obtained using
     * the default timezone of the client.
     */
    private void setClientTimestamp()
    {
        // The format puts the day before the month and uses a 12-hour clock with an AM/PM marker,
        // in the default time zone. Both stubs get the same string for one exchange.
        String timestamp = CLIENT_TIMESTAMP_FORMAT.format(new Date());
        getSubmitApxml().setClientTimestamp(timestamp);
        getReceiveApxml().setClientTimestamp(timestamp);
    }

    /*
     * (non-Javadoc)
     * @see com.telviro.integrationagent.MessageExchanger#getOutboundQueueSize()
     */
    public long getOutboundQueueSize()
    {
        long outboundQueueSize = 0;

        try
        {
            // The services summed here are those collected by the last doReceive. Before any
            // receive, the list is empty and the result is 0.
            for (APXMLService service : getServiceBuf())
            {
                long[] sizes = queueManager.getQueueSizes(service.getDomain(), service
                    .getServiceName());

                // Of the four sizes, only entries 2 and 3 are added to the total. The other two
                // are only logged.
                assert sizes.length == 4;
                // entries 2 and 3 hold the outbound queue sizes
                long serviceQueueSize = sizes[2] + sizes[3];
                outboundQueueSize += serviceQueueSize;

                this.getLogger().debug(LogMessages.MESSAGE_EXCHANGER_GETQUEUESIZE_BYSERVICE.getLogMessage(service.getServiceName(),
                                                                                                          service.getDomain(),
                                                                                                          sizes[0],
                                                                                                          sizes[1],
                                                                                                          sizes[2],
                                                                                                          sizes[3]));
            }

            this.getLogger().debug(LogMessages.MESSAGE_EXCHANGER_GETQUEUESIZE.getLogMessage(outboundQueueSize));
        }
        catch (Exception e)
        {
            // On an exception, the partial sum accumulated so far is returned.
            this.getLogger().error(LogMessages.MESSAGE_EXCHANGER_ERR_GETQUEUESIZE.getLogMessage(e.getMessage()));
        }

        return outboundQueueSize;
    }

    /*
     * (non-Javadoc)
     * @see com.telviro.integrationagent.MessageExchanger#getProxyConfig()
     */
    public ProxyConfig getProxyConfig()
    {
        return proxyConfig;
    }

    /*
     * (non-Javadoc)
     * @see com.telviro.integrationagent.MessageExchanger#setProxyConfig(com.telviro.integrationagent.services.ProxyConfig)
     */
    public void setProxyConfig(ProxyConfig proxyConfig)
    {
        this.proxyConfig = proxyConfig;
    }

    /* (non-Javadoc)
     * @see com.telviro.integrationagent.MessageExchanger#getConfiguration()
     */
    public ConfigurationManager getConfiguration()
    {
        return configuration;
    }

    /* (non-Javadoc)
     * @see com.telviro.integrationagent.MessageExchanger#setConfiguration(com.telviro.integrationagent.ConfigurationManager)
     */
    public void setConfiguration(ConfigurationManager value)
    {
        this.configuration = value;
    }

}
