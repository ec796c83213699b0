package com.telviro.integrationagent.cli;

import com.telviro.integrationagent.HeartbeatStats;
import com.telviro.integrationagent.Namespaces;
import com.telviro.integrationagent.config.IAConfigFile;
import com.telviro.integrationagent.exceptions.DomainNotFoundException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.exceptions.UnexpectedFatalException;
import com.telviro.integrationagent.jms.QueueManager;
import com.telviro.integrationagent.services.ServiceStats;
import com.telviro.integrationagent.util.Axis2WebServices;
import com.telviro.integrationagent.util.WebServices;
import com.telviro.integrationagent.xml.DisplaySettingsResponse;
import com.telviro.integrationagent.xml.GetStatusResponse;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;

/**
 * Concrete implementation of AdminProxy.
 */
public class AdminProxyImpl implements AdminProxy {


    // Extend Thread class to launch ActiveMQ in its own thread and allow extra time for it to initialize.
    private class LaunchActiveMQThread extends Thread {
        // variable to store the Spring instantiated QManager bean for direct invocation of JMX operations
        volatile QueueManager queueManager;
        // the failure that ended run(), handed to the thread waiting in join
        volatile Exception failure;

        /**
         * The field is assigned only once start() has returned, and launchActiveMQ treats a
         * non-null field as its only readiness signal.
         */
        public void run() {
            try {
                // obtain the queue manager bean and start ActiveMQ
                QueueManager started = (QueueManager) SpringUtils.getBean(QUEUE_MANAGER_BEAN);
                started.start();
                queueManager = started;
                // introduce 2-second wait to allow full ActiveMQ initialization
                Thread.sleep(2000);
            }
            catch (Exception e) {
                // run() cannot declare checked exceptions, including the InterruptedException from
                // sleep, so they are wrapped. The failure is also kept in the field, since an
                // exception thrown here ends only this thread and does not reach the thread
                // waiting in join.
                failure = e;
                throw new RuntimeException(e);
            }
        }
    }


    // the spring name of the QueueManager bean
    private final static String QUEUE_MANAGER_BEAN = "queueManager";
    // milliseconds to wait before timing out when invoking Axis2 commands
    private final static long TIMEOUT_MILLIS = 90000;
    // milliseconds to wait before timing out when invoking direct ActiveMQ commands, including initial start-up
    private final static long LAUNCH_ACTIVEMQ_TIMEOUT_MS = 30000;

    /**
     * The scheme is chosen by the admin SSL flag in the configuration file.
     */
    private final static String HTTP = "http";
    private final static String HTTPS = "https";

    /**
     * Every Axis2 command goes to this single path on the admin host and port.
     */
    private final static String ADMIN_GATEWAY_PATH = "/AdminGateway";

    /**
     * All operation names share the web service schema namespace. Each local name has to match an
     * operation the AdminGateway exposes, because rpc invokes it by this QName.
     */
    private final static QName GET_STATUS_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "getStatus");
    private final static QName DISPLAY_SETTINGS_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "displaySettings");
    private final static QName SUSPEND_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "suspend");
    private final static QName SUSPEND_ALL_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "suspendAll");
    private final static QName SUSPEND_NOW_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "suspendNow");
    private final static QName SUSPEND_ALL_NOW_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "suspendAllNow");
    private final static QName RESUME_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "resume");
    private final static QName RESUME_ALL_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "resumeAll");
    private final static QName RELOAD_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "reload");
    private final static QName RELOAD_ALL_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "reloadAll");
    private final static QName PURGE_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "purge");
    private final static QName PURGE_ALL_OP = new QName(Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace(), "purgeAll");


    /**
     * These are set once in the constructor and only read afterwards.
     */
    private URI adminUrl;
    private Logger logger;
    private WebServices client;


    /**
     * Constructor for an AdminProxyImpl.
     * @param config the IAConfigFile representation of the configuration file
     * @param logger Logger to log results
     */
    public AdminProxyImpl(IAConfigFile config, Logger logger) throws URISyntaxException, AxisFault {
        // These checks are explicit because the setters only assert, and assertions may be
        // disabled.
        if (config == null) {
            throw new NullArgumentException("config");
        }
        if (logger == null) {
            throw new NullArgumentException("logger");
        }

        // build the AdminGateway URL and create a Web Services client to invoke all commands requiring Axis2
        String protocol = (config.getAdminSsl())? HTTPS : HTTP;
        setAdminUrl(new URI(protocol, null, config.getAdminHost(), config.getAdminPort(), ADMIN_GATEWAY_PATH, null, null));
        setLogger(logger);
        // Every Axis2 call waits up to 90000 ms (90 s) before timing out.
        setClient(new Axis2WebServices(TIMEOUT_MILLIS));
    }


    /**
     * {@inheritDoc}
     */
    public int getStatus() throws Exception {
        // parse the status returned from the current AdminGateway
        GetStatusResponse response = parseStatus(getClient().rpc(getAdminUrl(), GET_STATUS_OP, (Object[]) null));
        // log the pertinent information
        logStatus(response);
        // Assess how many messages are still queued and return the appropriate exit code.
        // While no requests are pending, return success code 0. Otherwise, return success code 30.
        int overallPending = getOverallPending(response);
        // The pending count is summed over every service in every domain. For example, counts 0, 3
        // and 2 give 5 and exit code 30, while all zeros give 0.
        if (overallPending == 0) {
            return ExitCodes.SUCCESS_NO_PENDING.getExitCode();
        }
        else {
            return ExitCodes.SUCCESS_PENDING.getExitCode();
        }
    }


    /**
     * {@inheritDoc}
     */
    public int displaySettings() throws Exception {
        // parse the settings returned from the current AdminGateway
        DisplaySettingsResponse response = parseSettings(getClient().rpc(getAdminUrl(), DISPLAY_SETTINGS_OP, (Object[]) null));
        // log the pertinent information
        logSettings(response);
        // return success code 0
        return ExitCodes.SUCCESS.getExitCode();
    }


    /**
     * {@inheritDoc}
     */
    public int suspend(String domain, String name) throws Exception {
        // suspend the service and retrieve updated status returned from the current AdminGateway
        GetStatusResponse response = parseStatus(getClient().rpc(getAdminUrl(), SUSPEND_OP, new Object[] {
                domain,
                name
            }));
        // determine how many messages are still pending
        ServiceStats stats = getServiceStats(domain, name, response);
        // log the pertinent information
        getLogger().info(LogMessages.SUSPEND_SUCCESS.getLogMessage(domain, name, Long.valueOf(stats
                .getProcessingRequestCount())));
        // Depending on how many messages are still queued, return the appropriate success code.
        // While no requests are still queued, return success code 0. Otherwise, return success code 30.
        if (stats.getProcessingRequestCount() == 0) {
            // Only the named service's count decides the code; other services are ignored.
            return ExitCodes.SUCCESS_NO_PENDING.getExitCode();
        }
        else {
            return ExitCodes.SUCCESS_PENDING.getExitCode();
        }
    }


    /**
     * {@inheritDoc}
     */
    public int suspendAll() throws Exception {
        // suspend all services and retrieve updated status returned from the current AdminGateway
        GetStatusResponse response = parseStatus(getClient().rpc(getAdminUrl(), SUSPEND_ALL_OP, (Object[]) null));
        // determine how many messages are still pending
        int overallPending = getOverallPending(response);
        // log the pertinent information
        getLogger().info(LogMessages.SUSPEND_ALL_SUCCESS.getLogMessage(Integer.valueOf(overallPending)));
        // Depending on how many messages are still queued, return the appropriate success code.
        // While no requests are still queued, return success code 0. Otherwise, return success code 30.
        if (overallPending == 0) {
            return ExitCodes.SUCCESS_NO_PENDING.getExitCode();
        }
        else {
            return ExitCodes.SUCCESS_PENDING.getExitCode();
        }
    }


    /**
     * {@inheritDoc}
     */
    public int suspendNow(String domain, String name) throws Exception {
        // suspend the service and return updated status returned from the agent
        GetStatusResponse response = parseStatus(getClient().rpc(getAdminUrl(), SUSPEND_NOW_OP, new Object[] {
                domain,
                name
            }));
        // log the pertinent information
        ServiceStats stats = getServiceStats(domain, name, response);
        // If the named service is missing from the returned status, getServiceStats throws. The
        // command then fails even though the suspend call itself has already returned.
        getLogger().info(LogMessages.SUSPEND_NOW_SUCCESS.getLogMessage(domain, name, Long.valueOf(stats
                .getProcessingRequestCount())));
        // Depending on how many messages are still queued, return the appropriate success code.
        // While no requests are still queued, return success code 0. Otherwise, return success code 30.
        if (stats.getProcessingRequestCount() == 0) {
            return ExitCodes.SUCCESS_NO_PENDING.getExitCode();
        }
        else {
            return ExitCodes.SUCCESS_PENDING.getExitCode();
        }
    }


    /**
     * {@inheritDoc}
     */
    public int suspendAllNow() throws Exception {
        // suspend all services and retrieve updated status returned from the current AdminGateway
        GetStatusResponse response = parseStatus(getClient().rpc(getAdminUrl(), SUSPEND_ALL_NOW_OP, (Object[]) null));
        // determine how many messages are still pending
        int overallPending = getOverallPending(response);
        // log the pertinent information
        getLogger().info(LogMessages.SUSPEND_NOW_ALL_SUCCESS.getLogMessage(Integer.valueOf(overallPending)));
        // Depending on how many messages are still queued, return the appropriate success code.
        // While no requests are still queued, return success code 0. Otherwise, return success code 30.
        if (overallPending == 0) {
            return ExitCodes.SUCCESS_NO_PENDING.getExitCode();
        }
        else {
            return ExitCodes.SUCCESS_PENDING.getExitCode();
        }
    }


    /**
     * {@inheritDoc}
     */
    public int resume(String domain, String name) throws Exception {
        // resume the service via the current AdminGateway
        getClient().rpc(getAdminUrl(), RESUME_OP, new Object[] {
                domain,
                name
            });
        // log the pertinent information
        getLogger().info(LogMessages.RESUME_SUCCESS.getLogMessage(domain, name));
        // no status exit codes required when resuming, so return success code 0
        return ExitCodes.SUCCESS.getExitCode();
    }


    /**
     * {@inheritDoc}
     */
    public int resumeAll() throws Exception {
        // resume all services via the current AdminGateway
        getClient().rpc(getAdminUrl(), RESUME_ALL_OP, (Object[]) null);
        // log the pertinent information
        getLogger().info(LogMessages.RESUME_ALL_SUCCESS.getLogMessage());
        // no status exit codes required when resuming, so return success code 0
        return ExitCodes.SUCCESS.getExitCode();
    }


    /**
     * {@inheritDoc}
     */
    public int reload(String domain, String name) throws Exception {
        // reload the services via the current AdminGateway
        GetStatusResponse response = parseStatus(getClient().rpc(getAdminUrl(), RELOAD_OP, new Object[] {
                domain,
                name
            }));
        // log the pertinent information
        logStatus(response);
        // no status exit codes required when reloading, so return success code 0
        return ExitCodes.SUCCESS.getExitCode();
    }


    /**
     * {@inheritDoc}
     */
    public int reloadAll() throws Exception {
        // reload all services via the current AdminGateway
        GetStatusResponse response = parseStatus(getClient().rpc(getAdminUrl(), RELOAD_ALL_OP, (Object[]) null));
        // log the pertinent information
        logStatus(response);
        // no status exit codes required when reloading, so return success code 0
        return ExitCodes.SUCCESS.getExitCode();
    }


    /**
     * {@inheritDoc}
     */
    public int purge(String domain, String name) throws Exception {
        // Any exception from the call triggers the local fallback, including a timeout after 90 s.
        // The original exception is discarded and only a failure of the fallback propagates.
        // PURGE_SUCCESS is logged on either path.
        try {
            // attempt to purge the service via the current AdminGateway
            getClient().rpc(getAdminUrl(), PURGE_OP, new Object[] {
                    domain,
                    name
                });
        }
        catch (Exception e) {
            // if the AdminGateway call fails, launch a new instance of ActiveMQ to perform the purge
            QueueManager queueManager = launchActiveMQ();
            // invoke purge JMX operation on the new queueManager instance
            queueManager.purge(domain, name);
        }
        // log the pertinent information
        getLogger().info(LogMessages.PURGE_SUCCESS.getLogMessage(domain, name));
        // no status exit codes required when purging, so return success code 0
        return ExitCodes.SUCCESS.getExitCode();
    }


    /**
     * {@inheritDoc}
     */
    public int purgeAll() throws Exception {
        // This works the same as purge: any AdminGateway failure switches to a locally launched
        // ActiveMQ, and that exception is dropped.
        try {
            // attempt to purge all services via the current AdminGateway
            getClient().rpc(getAdminUrl(), PURGE_ALL_OP, (Object[]) null);
        }
        catch (Exception e) {
            // if the AdminGateway call fails, launch a new instance of ActiveMQ to perform the purge
            QueueManager queueManager = launchActiveMQ();
            // invoke purge JMX operation on the new queueManager instance
            queueManager.purgeAll();
        }
        // log the pertinent information
        getLogger().info(LogMessages.PURGE_ALL_SUCCESS.getLogMessage());
        // no status exit codes required when purging, so return success code 0
        return ExitCodes.SUCCESS.getExitCode();
    }


    /*
     * Parse and return the status response from the current AdminGateway call.
     */
    private GetStatusResponse parseStatus(Object response) throws ParseException, URISyntaxException, XMLStreamException {
        // The payload is not the element tree itself. It is XStream XML carried as the text of the
        // first child element of the reply.
        assert response != null;

        // verify the response is an OMElement
        if (!(response instanceof OMElement)) {
            // A null response also ends here when assertions are off, since null is never an
            // instance of OMElement.
            throw new IllegalArgumentException(LogMessages.RESPONSE_NOT_OMELEMENT.getLogMessage());
        }
        // cast Object to OMElement
        OMElement root = (OMElement) response;
        // use XStream to re-create the GetStatusResponse XML object
        XStream xstream = createXStream();
        // return the GetStatusResponse XML object
        GetStatusResponse getStatusResponse = (GetStatusResponse) xstream.fromXML(root.getFirstElement().getText());
        // The cast fails with ClassCastException if the XML describes a different allowed type.
        return getStatusResponse;
    }


    /*
     * Parse and return the ServiceStats for the specified domain and service from the specified
     * GetStatusResponse XML instance.
     */
    private ServiceStats getServiceStats(String domain, String name, GetStatusResponse response) throws DomainNotFoundException, ServiceNotFoundException {
        // Domain and name must be non-null and not blank. This is only checked when assertions are
        // enabled.
        assert domain != null;
        assert domain.trim().length() > 0;
        assert name != null;
        assert name.trim().length() > 0;
        assert response != null;

        ServiceStats stats;
        // iterate through all consuming services
        Iterator<ServiceStats> iter = response.getSortedServices(domain);
        // getSortedServices throws DomainNotFoundException for an unknown domain. The name match
        // below is exact and case-sensitive.
        while (iter.hasNext()) {
            stats = iter.next();
            // return ServiceStats matching the specified domain and name
            if (stats.getName().equals(name)) {
                return stats;
            }
        }
        // The domain exists but contains no service with this name.
        throw new ServiceNotFoundException(domain, name);
    }


    /*
     * Return the number of messages pending across all services in all domains.
     */
    private int getOverallPending(GetStatusResponse response) {
        // The sum covers processing request counts only. Queue sizes are not added.
        int count = 0;
        try {
            // obtain the sorted list of listed domain names
            Iterator<String> domainIter = response.getSortedDomains();
            while (domainIter.hasNext()) {
                // iterate through all consuming services
                Iterator<ServiceStats> iter = response.getSortedServices(domainIter.next());
                while (iter.hasNext()) {
                    count += iter.next().getProcessingRequestCount();
                }
            }
            return count;
        }
        catch (DomainNotFoundException e) {
            // Domain names come from the same response, so a missing domain means the response is
            // inconsistent. It is treated as fatal and unchecked.
            throw new UnexpectedFatalException(e);
        }
    }


    /*
     * Log the result of a GetStatusResponse to the configured log file.
     */
    private void logStatus(GetStatusResponse response) {
        assert response != null;

        // build a string with the simple formatting
        DateFormat df = DateFormat.getDateInstance();
        // df prints only the date and is used for the release date; tf prints date and time and is
        // used for all timestamps. Both use the default locale.
        DateFormat tf = DateFormat.getDateTimeInstance();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // log general agent metadata
        pw.println(LogMessages.GET_STATUS_VERSION.getLogMessage(response.getVersion()));
        pw.println(LogMessages.GET_STATUS_RELEASE_DATE.getLogMessage(df.format(response.getReleaseDate())));
        pw.println(LogMessages.GET_STATUS_AGENT_START_TIMESTAMP.getLogMessage(tf.format(response.getStartTimestamp())));
        pw.println(LogMessages.GET_STATUS_AGENT_ID.getLogMessage(response.getId()));
        pw.println();
        // log agent service status
        pw.println(LogMessages.GET_STATUS_SERVICES.getLogMessage());
        // iterate through all listed domains
        Iterator<String> domainIter = response.getSortedDomains();
        while (domainIter.hasNext()) {
            String domain = domainIter.next();
            pw.println(LogMessages.GET_STATUS_SERVICE_DOMAIN.getLogMessage(domain));
            try {
                // iterate through all services within the current domain
                Iterator<ServiceStats> iter = response.getSortedServices(domain);
                while (iter.hasNext()) {
                    // log all relevant service metadata
                    ServiceStats stats = iter.next();
                    pw.println(LogMessages.GET_STATUS_SERVICE_NAME.getLogMessage(stats.getName()));
                    pw.println(LogMessages.GET_STATUS_SERVICE_CLIENTS.getLogMessage(stats.getClients()));
                    pw.println(LogMessages.GET_STATUS_SERVICE_URL.getLogMessage(stats.getUrl()));
                    pw.println(LogMessages.GET_STATUS_SERVICE_START_TIMESTAMP.getLogMessage(tf.format(stats
                            .getStartTimestamp())));
                    // A null timestamp is printed as the GET_STATUS_NONE text, because DateFormat
                    // cannot format a null Date.
                    if (stats.getLastRequestTimestamp() != null) {
                        pw.println(LogMessages.GET_STATUS_SERVICE_LAST_REQUEST_TIMESTAMP.getLogMessage(tf.format(stats
                                .getLastRequestTimestamp())));
                    }
                    else {
                        pw.println(LogMessages.GET_STATUS_SERVICE_LAST_REQUEST_TIMESTAMP.getLogMessage(LogMessages.GET_STATUS_NONE
                                .getLogMessage()));
                    }
                    pw.println(LogMessages.GET_STATUS_SERVICE_STATUS.getLogMessage(stats.getRuntimeState()));
                    pw.println(LogMessages.GET_STATUS_SERVICE_PROCESSING_REQUEST_COUNT
                            .getLogMessage(Long.valueOf(stats.getProcessingRequestCount())));
                    pw.println(LogMessages.GET_STATUS_INBOUND_NORMAL_QUEUE_SIZE
                            .getLogMessage(Long.valueOf(stats.getInboundNormalQueueSize())));
                    pw.println(LogMessages.GET_STATUS_INBOUND_HIGH_QUEUE_SIZE.getLogMessage(Long.valueOf(stats
                            .getInboundHighQueueSize())));
                    pw.println(LogMessages.GET_STATUS_OUTBOUND_NORMAL_QUEUE_SIZE.getLogMessage(Long.valueOf(stats
                            .getOutboundNormalQueueSize())));
                    pw.println(LogMessages.GET_STATUS_OUTBOUND_HIGH_QUEUE_SIZE.getLogMessage(Long.valueOf(stats
                            .getOutboundHighQueueSize())));
                    pw.println();
                }
                // This extra blank line separates one domain's block from the next.
                pw.println();
            }
            catch (DomainNotFoundException e) {
                // As in getOverallPending, the domain comes from the response itself, so a missing
                // one is fatal.
                throw new UnexpectedFatalException(e);
            }
        }
        // log TelviRo server connection status
        pw.println(LogMessages.GET_STATUS_TELVIRO_SERVERS.getLogMessage());
        // iterate through all servers
        Iterator<HeartbeatStats> iter = response.getSortedServers();
        while (iter.hasNext()) {
            HeartbeatStats stats = iter.next();
            // log all relevant heartbeat metadata
            pw.println(LogMessages.GET_STATUS_SERVER_URL.getLogMessage(stats.getUrl().toString()));
            pw.println(LogMessages.GET_STATUS_SERVER_STATUS.getLogMessage(stats.getStatus().toString()));
            // A server that has had no heartbeat attempt has a null timestamp; it is printed as
            // the GET_STATUS_NONE text.
            if (stats.getLastAttemptTimestamp() != null) {
                pw.println(LogMessages.GET_STATUS_LAST_HEARTBEAT_TIMESTAMP.getLogMessage(tf.format(stats
                        .getLastAttemptTimestamp())));
            }
            else {
                pw.println(LogMessages.GET_STATUS_LAST_HEARTBEAT_TIMESTAMP.getLogMessage(LogMessages.GET_STATUS_NONE
                        .getLogMessage()));
            }
            pw.println();
        }
        // close the PrintWriter
        pw.close();
        // output the formatted string as the log message

        getLogger().info(sw.toString());
    }


    /*
     * Parse and return the settings response from the current AdminGateway call.
     */
    private DisplaySettingsResponse parseSettings(Object response) throws Exception {
        // The payload format matches parseStatus: XStream XML held in the text of the first child
        // element.
        assert response != null;

        // verify the response is an OMElement
        if (!(response instanceof OMElement)) {
            throw new IllegalArgumentException(LogMessages.RESPONSE_NOT_OMELEMENT.getLogMessage());
        }
        // cast Object to OMElement
        OMElement root = (OMElement) response;
        // use XStream to re-create the DisplaySettingsResponse XML object
        XStream xstream = createXStream();
        // return the DisplaySettingsResponse XML object
        DisplaySettingsResponse displayResponse = (DisplaySettingsResponse) xstream.fromXML(root.getFirstElement()
                .getText());
        return displayResponse;
    }


    /*
     * Log the result of a DisplaySettingsResponse to the configured log file.
     */
    private void logSettings(DisplaySettingsResponse response) {
        assert response != null;

        // build a string with the simple formatting
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // log general agent metadata
        pw.println(LogMessages.DISPLAY_SETTINGS_IA_CONFIG_FILE.getLogMessage(response.getConfigFile().toString()));
        pw.println(LogMessages.DISPLAY_SETTINGS_AGENT_ID.getLogMessage(response.getId()));
        pw.println(LogMessages.DISPLAY_SETTINGS_ADMIN_URL.getLogMessage(response.getAdminUrl().toString()));
        pw.println(LogMessages.DISPLAY_SETTINGS_SERVICE_URL.getLogMessage(response.getServiceUrl().toString()));
        pw.println(LogMessages.DISPLAY_SETTINGS_HEARTBEAT_INTERVAL.getLogMessage(Long.valueOf(response
                .getHeartbeatInterval())));
        pw.println(LogMessages.DISPLAY_SETTINGS_REQUEST_TIMEOUT.getLogMessage(Long.valueOf(response.getRequestTimeout())));
        pw.println(LogMessages.DISPLAY_SETTINGS_SMTP_URL.getLogMessage(response.getSmtpUrl().toString()));
        pw.println();
        // log emergency contact
        pw.println(LogMessages.DISPLAY_SETTINGS_EMERGENCY_CONTACT.getLogMessage());
        pw.println(LogMessages.DISPLAY_SETTINGS_EMERGENCY_CONTACT_ENABLED.getLogMessage(Boolean.valueOf(response
                .getContactEnabled())));
        pw.println(LogMessages.DISPLAY_SETTINGS_EMERGENCY_CONTACT_TO.getLogMessage(response.getContactTo()));
        pw.println(LogMessages.DISPLAY_SETTINGS_EMERGENCY_CONTACT_FROM.getLogMessage(response.getContactFrom()));
        pw.println(LogMessages.DISPLAY_SETTINGS_EMERGENCY_CONTACT_SUBJECT
                .getLogMessage(response.getContactSubject()));
        pw.println();
        // log service config URLs
        pw.println(LogMessages.DISPLAY_SETTINGS_SERVICE_CONFIGS.getLogMessage());
        Iterator<URI> iter = response.getServiceConfigFiles();
        while (iter.hasNext()) {
            pw.println(LogMessages.DISPLAY_SETTINGS_SERVICE_CONFIG_FILE.getLogMessage(iter.next().toString()));
        }
        pw.println();
        // log primary server config URLs
        pw.println(LogMessages.DISPLAY_SETTINGS_PRIMARY_SERVER_URLS.getLogMessage());
        Iterator<URI> primaryIter = response.getPrimaryServerUrls();
        while (primaryIter.hasNext()) {
            pw.println(LogMessages.DISPLAY_SETTINGS_SERVER_URL.getLogMessage(primaryIter.next().toString()));
        }
        pw.println();
        // log secondary server config URLs
        pw.println(LogMessages.DISPLAY_SETTINGS_SECONDARY_SERVER_URLS.getLogMessage());
        Iterator<URI> secondaryIter = response.getSecondaryServerUrls();
        while (secondaryIter.hasNext()) {
            pw.println(LogMessages.DISPLAY_SETTINGS_SERVER_URL.getLogMessage(secondaryIter.next().toString()));
        }
        pw.println();
        // log server client IP addresses
        pw.println(LogMessages.DISPLAY_SETTINGS_CLIENT_IPS.getLogMessage());
        StringTokenizer st = new StringTokenizer(response.getClientAuthenticator().toString(), " or ");
        while (st.hasMoreTokens()) {
            pw.println(LogMessages.DISPLAY_SETTINGS_CLIENT_IP.getLogMessage(st.nextToken()));
        }
        // close the PrintWriter
        pw.close();
        // output the formatted string as the log message
        getLogger().info(sw.toString());
    }


    /*
     * Create an XStream instance limited to the standard value types and the agent's own response types.
     */
    private XStream createXStream() {
        // A new instance is made per parse, so no XStream state is shared between calls.
        XStream xstream = new XStream();
        // With default security, XStream only deserializes its standard allowed types. Anything
        // else has to be permitted explicitly.
        XStream.setupDefaultSecurity(xstream);
        // "**" also allows every subpackage of the agent's package, so GetStatusResponse,
        // DisplaySettingsResponse and their nested types can be rebuilt.
        xstream.allowTypesByWildcard(new String[] {
                "com.telviro.integrationagent.**"
            });
        return xstream;
    }


    /*
     * Launch an ActiveMQ instance in its own thread and return the queue manager bean for invoking JMX operations.
     */
    private QueueManager launchActiveMQ() throws Exception {
        // launch the new ActiveMQ instance
        LaunchActiveMQThread launchThread = new LaunchActiveMQThread();
        // The thread starts ActiveMQ and then sleeps 2 s. A normal launch therefore returns here
        // about 2 s after start() completes.
        launchThread.start();
        // wait 30 seconds for ActiveMQ to start, at which time we can purge
        launchThread.join(LAUNCH_ACTIVEMQ_TIMEOUT_MS);
        // Null means the start did not finish or failed within 30 s; a start failure is the
        // cause. The thread is not stopped after the timeout and may keep running.
        if (launchThread.queueManager == null) {
            throw new RuntimeException(LogMessages.LAUNCH_ACTIVEMQ_TIMEOUT.getLogMessage(Long.valueOf(
                    LAUNCH_ACTIVEMQ_TIMEOUT_MS)), launchThread.failure);
        }
        // The bean may be returned while the thread is still inside the 2 s sleep if join timed
        // out after the start.
        return launchThread.queueManager;
    }


    private URI getAdminUrl() {
        return adminUrl;
    }


    private void setAdminUrl(URI adminUrl) {
        assert adminUrl != null;
        this.adminUrl = adminUrl;
    }


    private Logger getLogger() {
        assert logger != null;
        return logger;
    }


    private void setLogger(Logger logger) {
        assert logger != null;
        this.logger = logger;
    }


    private WebServices getClient() {
        assert client != null;
        return client;
    }


    private void setClient(WebServices client) {
        assert client != null;
        this.client = client;
    }
}
