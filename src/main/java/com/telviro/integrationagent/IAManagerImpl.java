/*
 * Coordinates the agent's lifecycle and its administrative commands around a set of injected
 * collaborators: services manager, heartbeat manager, gateways, service pool, message exchanger,
 * proxy authenticator and queue manager. init() registers listeners with MuleHelper. The app-model
 * initialize callback starts web services and JMS, then reads the config file, pushes its values
 * into each collaborator and into one shared settings object, and creates the services. The
 * manager's started callback starts the running components, and stopping runs a time-bounded
 * shutdown. Suspend, resume, reload and purge requests act on service proxies or queues, and most
 * of them end by updating or forcing a heartbeat.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.authentication.ProxyAuthenticator;
import com.telviro.integrationagent.config.IAConfig;
import com.telviro.integrationagent.config.IAConfigFile;
import com.telviro.integrationagent.config.IAConfigImpl;
import com.telviro.integrationagent.config.ServiceConfig;
import com.telviro.integrationagent.config.xml.IAConfigFileImpl;
import com.telviro.integrationagent.exceptions.FileNotFoundException;
import com.telviro.integrationagent.exceptions.GetStatusException;
import com.telviro.integrationagent.exceptions.IAConfigException;
import com.telviro.integrationagent.exceptions.IAConfigReadException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ServiceCreationException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.exceptions.ServiceRemovalException;
import com.telviro.integrationagent.exceptions.ServiceStateChangeException;
import com.telviro.integrationagent.exceptions.UnexpectedFatalException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.jms.QueueManager;
import com.telviro.integrationagent.services.GlobalServicePool;
import com.telviro.integrationagent.services.ServiceProxy;
import com.telviro.integrationagent.services.ServiceStats;
import com.telviro.integrationagent.util.Axis2WebServices;
import com.telviro.integrationagent.util.EventDeduplicator;
import com.telviro.integrationagent.util.StringUtils;
import com.telviro.integrationagent.xml.DisplaySettingsResponse;
import com.telviro.integrationagent.xml.DisplaySettingsResponseImpl;
import com.telviro.integrationagent.xml.GetStatusResponse;
import com.telviro.integrationagent.xml.GetStatusResponseImpl;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.dom4j.DocumentException;

/**
 Top-level agent component.
 */
public class IAManagerImpl extends IntegrationAgentObject implements IAManager {

    /**
     * Upper bound on how long doShutdown waits for its helper thread: 300000 ms is five minutes.
     */
    private static final long DEFAULT_SHUTDOWN_MILLIS = 300000L;
    private static final String SHUTDOWN_THREAD_NAME = "IAManagerShutdownThread";
    /**
     * Pause, in milliseconds, that suspendNow and suspendAllNow add after an interrupting suspend,
     * so the call returns two seconds later.
     */
    private static final long SUSPEND_NOW_DELAY = 2000L;

    /**
     * Agent status values handed to the heartbeat manager: ACTIVE is set during configuration,
     * SHUTDOWN just before the final forced heartbeat.
     */
    private static final String AGENT_ACTIVE = "ACTIVE";
    private static final String AGENT_SHUTDOWN = "SHUTDOWN";

    /**
     * Resource bundle and keys read by getStatus for the version string and the release timestamp.
     */
    private static final String VERSION_RESOURCE = "xmatters-version";
    private static final String VERSION_KEY = "version";
    private static final String RELEASE_DATE_KEY = "date";
    /**
     * Release date pattern of fourteen digits (four for the year, then two each for month, day,
     * hour, minute and second), parsed with the zone and locale below.
     */
    private static final String RELEASE_DATE_FORMAT = "yyyyMMddHHmmss";
    private static final String RELEASE_DATE_TIMEZONE = "PST";
    private static final String RELEASE_DATE_LOCALE = "en";

    /**
     * Health monitor mail retry settings: 30000 ms between attempts (logged as 30 seconds), 10
     * attempts in all.
     */
    private static final long MAIL_RETRY_DELAY = 30000L;
    private static final int MAIL_RETRY_ATTEMPTS = 10;

    /**
     * Defaults to five minutes. Zero is accepted by the setter, and Thread.join(0) in doShutdown
     * then waits with no limit.
     */
    private long shutdownMillis = DEFAULT_SHUTDOWN_MILLIS;

    private File configFile;
    private ServicesManager servicesManager;
    private HeartbeatManager heartbeatManager;
    private AdminGateway adminGateway;
    private APClientGateway apclientGateway;
    private GlobalServicePool servicePool;
    private MessageExchanger messageExchanger;
    private ProxyAuthenticator globalAuth;
    private QueueManager queueManager;
    private Date startTimestamp;
    private DisplaySettingsResponseImpl settings;

    /**
     * Rejects negative values with IllegalArgumentException. Zero passes and makes the shutdown
     * wait unbounded.
     */
    public void setShutdownMillis(long shutdownMillis) {
        if (shutdownMillis < 0) throw new IllegalArgumentException(
                LogMessages.NEGATIVE_SHUTDOWN_TIMEOUT.getLogMessage(Long.valueOf(shutdownMillis)));
        this.shutdownMillis = shutdownMillis;
    }

    /**
     * Stores the absolute form, resolved against the working directory at call time, so later
     * reads and the parent directory passed to the config parser do not depend on later
     * working-directory changes.
     */
    public void setConfigFile(File configFile) throws Exception {
        if (configFile == null) throw new NullArgumentException("configFile");
        this.configFile = configFile.getAbsoluteFile();
    }

    /**
     * The setters for collaborators reject null. The matching private getters therefore only throw
     * UnsetEntityException when a setter was never called.
     */
    public void setServicesManager(ServicesManager servicesManager) {
        if (servicesManager == null) throw new NullArgumentException("servicesManager");
        this.servicesManager = servicesManager;
    }

    public void setHeartbeatManager(HeartbeatManager heartbeatManager) {
        if (heartbeatManager == null) throw new NullArgumentException("heartbeatManager");
        this.heartbeatManager = heartbeatManager;
    }

    public void setAdminGateway(AdminGateway adminGateway) {
        if (adminGateway == null) throw new NullArgumentException("adminGateway");
        this.adminGateway = adminGateway;
    }

    public void setAPClientGateway(APClientGateway apclientGateway) {
        if (apclientGateway == null) throw new NullArgumentException("apclientGateway");
        this.apclientGateway = apclientGateway;
    }

    public void setServicePool(GlobalServicePool servicePool) {
        if (servicePool == null) throw new NullArgumentException("servicePool");
        this.servicePool = servicePool;
    }

    public void setMessageExchanger(MessageExchanger messageExchanger) {
        if (messageExchanger == null) throw new NullArgumentException("messageExchanger");
        this.messageExchanger = messageExchanger;
    }

    public void setGlobalAuth(ProxyAuthenticator globalAuth) {
        if (globalAuth == null) throw new NullArgumentException("globalAuth");
        this.globalAuth = globalAuth;
    }

    public void setQueueManager(QueueManager queueManager) {
        if (queueManager == null) throw new NullArgumentException("queueManager");
        this.queueManager = queueManager;
    }

	/**
	 * Must be called while MuleHelper reports PRE_INTIALIZATION, otherwise it throws
	 * IllegalStateException. It only registers callbacks; all real startup work happens later in
	 * those callbacks.
	 */
	public void init() throws IAConfigReadException {

		if (getMuleHelper().getAppModelStatus() != MuleHelper.AppModelStatus.PRE_INTIALIZATION) {
			throw new IllegalStateException(LogMessages.INITIALIZE_BEFORE_APP_MODEL.getLogMessage(
	                getClass()));
		}

		// add app model listener
		getMuleHelper().addAppModelListener(new AppModelListenerAdapter() {

			// Runs when the app model initializes: web services are set up, then JMS is started,
			// and only then is the configuration read and the services created, so services exist
			// only after the queue system is running.
			@Override
			public void initialize() {
				try {
					// initialize web services first
					new Axis2WebServices();

					// start the JMS system
			    	getLogger().info(LogMessages.START_JMS_BEGIN.getLogMessage());

			        // The queue manager must be running before doModelInitializing creates
			        // services.
			        getQueueManager().start();

			    	getLogger().info(LogMessages.START_JMS_END.getLogMessage());

			    	doModelInitializing();

				} catch (Exception ex) {
					// Any failure is rethrown unchecked, because the callback signature declares
					// no exceptions, so a bad config file or a JMS start failure aborts
					// initialization.
					throw new UnexpectedFatalException(ex);
				}

			}

			// Runs when the app model stops. A failure to stop JMS is only logged, so the stop
			// sequence continues.
			@Override
			public void stopped() {

				// stop JMS system
		    	getLogger().info(LogMessages.STOP_JMS_BEGIN.getLogMessage());

				try {
					getQueueManager().stop();
			    	getLogger().info(LogMessages.STOP_JMS_END.getLogMessage());
				} catch (Exception ex) {
					getLogger().error(LogMessages.STOP_JMS_FAILURE.getLogMessage(), ex);
				}

			}

		});

		// add mule manager listener
		getMuleHelper().addMuleManagerListener(new MuleManagerListenerAdapter() {

			// Heartbeats, message exchange, the health monitor and the APClient gateway start only
			// from this callback, not during initialize().
			@Override
			public void started() {

				// Start order is heartbeats, message exchange, health monitor, then the APClient
				// gateway. These run only after doModelInitializing has configured each of them.
				getHeartbeatManager().start();
				getMessageExchanger().start();
				getHealthMonitor().start();

				// activate APClient gateway
				getAPClientGateway().start();
			}

			// doShutdown blocks this callback until the shutdown thread finishes or the shutdown
			// timeout expires.
			@Override
			public void stopping() {
				doShutdown();
			}


		});



	}

    /**
     * Collects each proxy's stats, reads version and release date from the resource bundle, and
     * combines them with the start time, agent ID and heartbeat stats. Any failure, including a
     * missing bundle key or an unparsable date, is wrapped in GetStatusException.
     */
    @Override
    public GetStatusResponse getStatus() throws GetStatusException {
		try {
			// Copies the stats into a list first, so the response gets its own iterator rather
			// than the live proxy iterator.
			List<ServiceStats> serviceStats = new ArrayList<ServiceStats>();
            Iterator<ServiceProxy> iter = getServicesManager().getProxies();
            while (iter.hasNext()) serviceStats.add(iter.next().getStats());
            ResourceBundle bundle = ResourceBundle.getBundle(VERSION_RESOURCE);
            // The release date is read in the fixed zone and locale so the parsed Date does not
            // depend on the host's defaults.
            SimpleDateFormat df = new SimpleDateFormat(RELEASE_DATE_FORMAT, new Locale(RELEASE_DATE_LOCALE));
            df.setTimeZone(TimeZone.getTimeZone(RELEASE_DATE_TIMEZONE));
		    // getStartTimestamp and getSettings assume doModelInitializing has run, because both
		    // values are only set there.
		    return new GetStatusResponseImpl(bundle.getString(VERSION_KEY), 
            		df.parse(bundle.getString(RELEASE_DATE_KEY)),
		            getStartTimestamp(), getSettings().getId(),
	    			serviceStats.iterator(), getHeartbeatManager().getHeartbeatStats());
		} catch (Exception ex) {
			throw new GetStatusException(ex);
		}
    }

    /**
     * Returns the same settings object that configure fills, after refreshing its list of service
     * config file locations from the current proxies. Each call therefore reflects services added
     * or removed by reloads.
     */
    @Override
    public DisplaySettingsResponse displaySettings() {
        List<URI> serviceConfigFiles = new ArrayList<URI>();
        Iterator<ServiceProxy> iter = getServicesManager().getProxies();
        while (iter.hasNext()) serviceConfigFiles.add(iter.next().getConfig().getLocation());
        settings.setServiceConfigFiles(serviceConfigFiles.iterator());
        return settings;
    }

    /**
     * A blank domain or name is rejected first, and getProxy throws ServiceNotFoundException for
     * an unknown service. A state-change failure during the suspend itself is swallowed by the
     * private suspend, so the result is then false.
     */
    @Override
    public boolean suspend(String domain, String name) throws ServiceNotFoundException, ServiceStateChangeException {
        StringUtils.ensureNonEmpty("domain", domain);
        StringUtils.ensureNonEmpty("name", name);
        // Wraps the single proxy in a one-element iterator so the same private suspend loop serves
        // both single and all-service requests.
        Iterator<ServiceProxy> service = Collections.singleton(getServicesManager().getProxy(domain, name)).iterator();
        // false asks the proxy to suspend without interrupting work in progress; the Now variants
        // pass true.
        return suspend(service, false);
    }

    @Override
    public boolean suspendAll() {
        return suspend(getServicesManager().getProxies(), false);
    }

    /**
     * Same as suspend but passes interrupt=true and then sleeps SUSPEND_NOW_DELAY (2 s) before
     * returning. An interrupted sleep just returns early.
     */
    @Override
    public boolean suspendNow(String domain, String name) throws ServiceNotFoundException, ServiceStateChangeException {
        StringUtils.ensureNonEmpty("domain", domain);
        StringUtils.ensureNonEmpty("name", name);
        Iterator<ServiceProxy> service = Collections.singleton(getServicesManager().getProxy(domain, name)).iterator();
        boolean changed = suspend(service, true);
        try { Thread.sleep(SUSPEND_NOW_DELAY); } catch (InterruptedException ignored) { /* do nothing */ }
        return changed;
    }

    /**
     * Interrupting suspend of every proxy, followed by the same 2 s pause; returns true if at
     * least one proxy changed state.
     */
    @Override
    public boolean suspendAllNow() {
        boolean changed = suspend(getServicesManager().getProxies(), true);
        try { 
            Thread.sleep(SUSPEND_NOW_DELAY); 
        } catch (InterruptedException ignored) { /* do nothing */ }
        return changed;
    }

    /**
     * Suspends every proxy from the iterator. A ServiceStateChangeException from one proxy is
     * ignored so the rest still get suspended. Returns true if any proxy reported a change; for
     * example, two proxies where one was already suspended and one changes gives true.
     */
    private boolean suspend(Iterator<ServiceProxy> services, boolean interrupt) {
        boolean changed = false;
        while (services.hasNext()) try {
            if (services.next().suspend(interrupt)) changed = true;
        } catch (ServiceStateChangeException ignored) { /* do nothing */ }
        // The heartbeat is forced even when nothing changed, so the server is sent the current
        // service states after every suspend request.
        getHeartbeatManager().forceHeartbeat(false);
        return changed;
    }

    /**
     * Unlike resumeAll, a ServiceStateChangeException from this single proxy propagates to the
     * caller, and then no heartbeat is forced.
     */
    @Override
    public boolean resume(String domain, String name) throws ServiceNotFoundException, ServiceStateChangeException {
        StringUtils.ensureNonEmpty("domain", domain);
        StringUtils.ensureNonEmpty("name", name);
        boolean change = getServicesManager().getProxy(domain, name).resume();
        getHeartbeatManager().forceHeartbeat(false);
        return change;
    }

    /**
     * Resumes each proxy in turn, ignoring per-proxy state-change failures, and returns true if at
     * least one proxy changed state.
     */
    @Override
    public boolean resumeAll() {
        boolean changed = false;
        Iterator<ServiceProxy> iter = getServicesManager().getProxies();
        while (iter.hasNext()) try {
            if (iter.next().resume()) changed = true;
        } catch (ServiceStateChangeException ignored) { /* do nothing */ }
        getHeartbeatManager().forceHeartbeat(false);
        return changed;
    }

    /**
     * Re-reads the whole config file but acts on one service, picking one of four cases from
     * whether the service is in the new config and whether a proxy for it is running. On success
     * the heartbeat manager gets the new proxy list and a heartbeat is forced.
     */
    @Override
    public void reload(String domain, String name) throws IAConfigReadException, ServiceNotFoundException, ServiceRemovalException, ServiceCreationException, URISyntaxException {
        StringUtils.ensureNonEmpty("domain", domain);
        StringUtils.ensureNonEmpty("name", name);
        getLogger().info(LogMessages.RELOADING_SERVICE_BEGIN.getLogMessage(domain, name, getConfigFile()));
        // Parsing happens before any change to running services, so a config read failure leaves
        // all services as they were.
        IAConfig config = parseConfig();
        // Both lookups turn ServiceNotFoundException into null, so the null checks below drive the
        // case choice.
        ServiceConfig serviceConfig = null; try { 
            serviceConfig = config.getServiceConfig(domain, name); 
        } catch (ServiceNotFoundException ignored) { /* do nothing */ }
        ServiceProxy proxy = null; try { 
            proxy = getServicesManager().getProxy(domain, name); 
        } catch (ServiceNotFoundException ignored) { /* do nothing */ }
        // Present in config with a running proxy: the service is rebuilt. Present only in config:
        // it is created. Present only as a proxy: it is removed.
        if (serviceConfig != null) {
            if (proxy != null) {
                getLogger().info(LogMessages.RELOADING_SERVICE_RELOAD.getLogMessage(domain, name, config.getLocation()));
                // The service URL comes from the settings recorded by the last full configure, not
                // from the newly parsed config.
                reloadService(proxy, serviceConfig, getSettings().getServiceUrl());
            } else {
                getLogger().info(LogMessages.RELOADING_SERVICE_CREATE.getLogMessage(domain, name, config.getLocation()));
                createService(serviceConfig, getSettings().getServiceUrl());
            }
        } else {
            if (proxy != null) {
                getLogger().info(LogMessages.RELOADING_SERVICE_REMOVE.getLogMessage(domain, name, config.getLocation()));
                removeService(proxy);
            } else {
                getLogger().error(LogMessages.RELOADING_SERVICE_ERROR.getLogMessage(domain, name, config.getLocation()));
                // Neither in config nor running: the request throws, and the heartbeat proxy
                // update below is skipped.
                throw new ServiceNotFoundException(domain, name); 
            }
        }
        // The heartbeat manager keeps its own view of the proxies, so it must be refreshed after
        // any add or remove.
        getHeartbeatManager().setProxies(getServicesManager().getProxies());
        getHeartbeatManager().forceHeartbeat(false);
        getLogger().info(LogMessages.RELOADING_SERVICE_END.getLogMessage(domain, name, getConfigFile()));
    }

    /**
     * Full reload: parse, shut down services missing from the new config, remove every service,
     * reconfigure all collaborators, then create all services from the new config.
     */
    @Override
    public void reloadAll() throws IAConfigException, ServiceRemovalException, ServiceCreationException, URISyntaxException {
        getLogger().info(LogMessages.RELOADING_ALL_BEGIN.getLogMessage(getConfigFile()));
        IAConfig config = parseConfig();
        // Only services absent from the new config are shut down here; the ones that stay are
        // removed and recreated below without a separate shutdown.
        boolean serviceShutdown = shutdownServices(config);
        if (serviceShutdown) getHeartbeatManager().forceHeartbeat(true);
        // All services must be removed before configure, whose assertion expects the services
        // manager to hold no proxies.
        removeAllServices();
        // On a reload the admin URL and agent ID are kept as they are, because the app model is
        // INITIALIZED by then (see configureAdminGateway and configureHeartbeatManager).
        configure(config);
        createServices(config);
        getHeartbeatManager().setProxies(getServicesManager().getProxies());
        getHeartbeatManager().forceHeartbeat(false);
        getLogger().info(LogMessages.RELOADING_ALL_END.getLogMessage(getConfigFile()));
    }

    /**
     * Validates the names, then delegates to the queue manager. Whatever that call throws reaches
     * the caller unchanged.
     */
    @Override
    public void purge(String domain, String name) throws Exception {
        StringUtils.ensureNonEmpty("domain", domain);
        StringUtils.ensureNonEmpty("name", name);
    	getLogger().info(LogMessages.PURGING_SERVICE_BEGIN.getLogMessage(domain, name));
        getQueueManager().purge(domain, name);
    	getLogger().info(LogMessages.PURGING_SERVICE_END.getLogMessage(domain, name));
    }

    @Override
    public void purgeAll() throws Exception {
    	getLogger().info(LogMessages.PURGING_ALL_BEGIN.getLogMessage());
        getQueueManager().purgeAll();
    	getLogger().info(LogMessages.PURGING_ALL_END.getLogMessage());
    }

    /**
     * One-time startup sequence run from the initialize callback. Its order matters: the timestamp
     * and settings object must exist before configure writes into settings, and configure must run
     * before services are created.
     */
    private void doModelInitializing() throws Exception {
        getLogger().info(LogMessages.INITIALIZING_AGENT_BEGIN.getLogMessage(getConfigFile()));
        setStartTimestamp(new Date());
        setSettings(new DisplaySettingsResponseImpl());
        IAConfig config = parseConfig();
        // The deduplicator file is only validated here, at startup; reloads do not revalidate it.
        parseDeduplicator();
        configure(config);
        createServices(config);
        // Unlike the reload paths, no heartbeat is forced here; heartbeats only start later from
        // the manager's started callback.
        getHeartbeatManager().setProxies(getServicesManager().getProxies());
        getLogger().info(LogMessages.INITIALIZING_AGENT_END.getLogMessage(getConfigFile()));
    }

    /**
     * Reads the config file through a FileReader that is closed in the finally block even when
     * parsing fails. Any exception, including a missing file, becomes IAConfigReadException
     * carrying the file's URI.
     */
    private IAConfig parseConfig() throws IAConfigReadException {
        try {
            // The parent directory and URI of the config file are passed along with the parsed
            // file content.
            FileReader in = new FileReader(getConfigFile()); try {
                return new IAConfigImpl(new IAConfigFileImpl(in), getConfigFile().getParentFile(), getConfigFile().toURI());
            } finally { in.close(); }
        } catch (Exception ex) { throw new IAConfigReadException(getConfigFile().toURI(), ex); }
    }

    private void parseDeduplicator() throws FileNotFoundException, DocumentException {
    	// validate the deduplicator file
    	EventDeduplicator.getInstance().validateDeduplicatorFile();
    }

    /**
     * Pushes one parsed configuration into the settings object and every collaborator, logging
     * each step. It requires a non-null config and no existing proxies, both checked only by
     * assertions.
     */
    private void configure(IAConfig config) throws IAConfigException {
        assert config != null;
        assert !getServicesManager().getProxies().hasNext();
        getLogger().info(LogMessages.CONFIGURING_AGENT_BEGIN.getLogMessage(config.getLocation()));
        // The settings object mirrors the configured values so displaySettings and getStatus can
        // report them.
        getSettings().setServiceUrl(config.getServiceUrl());
        getSettings().setConfigFile(config.getLocation());
        getLogger().info(LogMessages.CONFIGURING_AGENT_REQUEST_TIMEOUT.getLogMessage(Long.valueOf(config.getRequestTimeout())));
        getSettings().setRequestTimeout(config.getRequestTimeout());
        getLogger().info(LogMessages.CONFIGURING_AGENT_CLIENT_AUTHENTICATOR.getLogMessage(config.getClientAuthenticator()));
        getSettings().setClientAuthenticator(config.getClientAuthenticator());
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR.getLogMessage());
        configureHealthMonitor(config);
        getLogger().info(LogMessages.CONFIGURING_AGENT_ADMIN_GATEWAY.getLogMessage());
        configureAdminGateway(config);
        getLogger().info(LogMessages.CONFIGURING_AGENT_APCLIENT_GATEWAY.getLogMessage());
        configureAPClientGateway(config);
        getLogger().info(LogMessages.CONFIGURING_AGENT_SERVICE_POOL.getLogMessage());
        configureServicePool(config);
        getLogger().info(LogMessages.CONFIGURING_AGENT_MESSAGE_EXCHANGER.getLogMessage());
        configureMessageExchanger(config);
        getLogger().info(LogMessages.CONFIGURING_AGENT_GLOBAL_AUTH.getLogMessage());
        configureGlobalAuth(config);
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEARTBEAT.getLogMessage());
        configureHeartbeatManager(config);
        getLogger().info(LogMessages.CONFIGURING_AGENT_END.getLogMessage(config.getLocation()));
    }

    /**
     * Hands the agent ID, contact addresses, subject prefix, SMTP server, retry policy and
     * outbound-queue thresholds to the health monitor, copying the contact values into settings.
     * It then enables or disables the monitor from the config flag.
     */
    private void configureHealthMonitor(IAConfig config) {
        assert config != null;
        getHealthMonitor().setAgentId(config.getId());
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR_TO.getLogMessage(config.getContactTo()));
        getHealthMonitor().setToAddresses(config.getContactTo());
        getSettings().setContactTo(config.getContactTo());
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR_FROM.getLogMessage(config.getContactFrom()));
        getHealthMonitor().setFromAddress(config.getContactFrom());
        getSettings().setContactFrom(config.getContactFrom());
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR_SUBJECT.getLogMessage(config.getContactSubject()));
        getHealthMonitor().setSubjectPrefix(config.getContactSubject());
        getSettings().setContactSubject(config.getContactSubject());
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR_SERVER.getLogMessage(config.getSmtpUrl()));
        getHealthMonitor().setServerUrl(config.getSmtpUrl());
        getSettings().setSmtpUrl(config.getSmtpUrl());
        // The delay is logged in seconds: 30000 / 1000 = 30.
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR_RETRY.getLogMessage(Long.valueOf(MAIL_RETRY_DELAY / 1000), Integer.valueOf(MAIL_RETRY_ATTEMPTS)));
        getHealthMonitor().setRetry(MAIL_RETRY_DELAY, MAIL_RETRY_ATTEMPTS);
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR_OUTBOUND_QUEUE_THRESHOLD.getLogMessage(Long.valueOf(config.getOutboundQueueThreshold())));
        getHealthMonitor().setOutboundQueueThreshold(config.getOutboundQueueThreshold());
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR_OUTBOUND_QUEUE_POLLING_INTERVAL.getLogMessage(Integer.valueOf(config.getOutboundQueuePollingInterval())));
        getHealthMonitor().setOutboundQueuePollingInterval(config.getOutboundQueuePollingInterval());
        // Enable or disable is applied on every configure, so a reload can switch monitoring on or
        // off.
        if (config.getContactEnabled()) {
            getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR_ENABLE.getLogMessage());
            getHealthMonitor().enable();
        } else {
            getLogger().info(LogMessages.CONFIGURING_AGENT_HEALTH_MONITOR_DISABLE.getLogMessage());
            getHealthMonitor().disable();
        }
        getSettings().setContactEnabled(config.getContactEnabled());
    }

    /**
     * The admin URL is only applied while the app model status is not INITIALIZED. A setUrl
     * failure becomes IAConfigException, which stops configure before the later collaborators are
     * set.
     */
    private void configureAdminGateway(IAConfig config) throws IAConfigException {
        assert config != null;
        if (getMuleHelper().getAppModelStatus() != MuleHelper.AppModelStatus.INITIALIZED) {
            getLogger().info(LogMessages.CONFIGURING_AGENT_ADMIN_GATEWAY_UPDATE.getLogMessage(config.getAdminUrl()));
            try {
                getAdminGateway().setUrl(config.getAdminUrl());
                getSettings().setAdminUrl(config.getAdminUrl());
            } catch (Exception e) {
                throw new IAConfigException(LogMessages.CONFIGURING_AGENT_ADMIN_GATEWAY_FAILURE.getLogMessage(config.getAdminUrl()), e);
            }
        } else {
            // once initialized, the admin URL is kept as it is
            getLogger().info(LogMessages.CONFIGURING_AGENT_ADMIN_GATEWAY_KEEP.getLogMessage(getSettings().getAdminUrl()));
        }
    }

    /**
     * Unlike the admin URL, the APClient URL is updated on every configure, including reloads. A
     * failure becomes IAConfigException.
     */
    private void configureAPClientGateway(IAConfig config) throws IAConfigException {
        assert config != null;
        getLogger().info(LogMessages.CONFIGURING_AGENT_APCLIENT_GATEWAY_UPDATE.getLogMessage(config.getAPClientUrl()));
        try {
            getAPClientGateway().setUrl(config.getAPClientUrl());
        } catch (Exception ex) {
            throw new IAConfigException(LogMessages.CONFIGURING_AGENT_APCLIENT_GATEWAY_FAILURE.getLogMessage(config.getAPClientUrl()), ex);
        }       
    }

    /**
     * The service pool gets the local agent ID and access password on every configure.
     */
    private void configureServicePool(IAConfig config) throws IAConfigException {
        assert config != null;
        getLogger().info(LogMessages.CONFIGURING_AGENT_SERVICE_POOL_UPDATE.getLogMessage(config.getId()));
        getServicePool().setLocalAgentId(config.getId());
        getServicePool().setLocalAgentPassword(config.getAccessPassword());
    }

    /**
     * Copies agent ID, proxy settings, web service credentials, exchange interval and batch size
     * into the message exchanger.
     */
    private void configureMessageExchanger(IAConfig config) throws IAConfigException {
        assert config != null;
        getMessageExchanger().setAgentId(config.getId());
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEARTBEAT_WSAUTH_UPDATE.getLogMessage(
                config.getWsAuth().getUser(), config.getWsAuth().getCompany()));
        getMessageExchanger().setProxyConfig(config.getProxyConfig());
        getMessageExchanger().setWsAuth(config.getWsAuth());
        getLogger().info(LogMessages.CONFIGURING_AGENT_MESSAGE_EXCHANGER_INTERVAL.getLogMessage(
                Long.valueOf(config.getApxmlExchangeInterval())));
        // The interval is also recorded as the original value in the exchanger's configuration, as
        // well as being set as the current interval on the next line.
        getMessageExchanger().getConfiguration().setOriginalAPXMLExchangeInterval((int)config.getApxmlExchangeInterval());
        getMessageExchanger().setExchangeInterval(config.getApxmlExchangeInterval());
        getMessageExchanger().setSize(config.getApxmlExchangeSize());
    }

    /**
     * The client authenticator from config becomes the global proxy authenticator, the same value
     * recorded in settings by configure.
     */
    private void configureGlobalAuth(IAConfig config) throws IAConfigException {
        assert config != null;
        getGlobalAuth().setAuth(config.getClientAuthenticator());
    }

    /**
     * Configures the heartbeat manager and mirrors most values into settings. The agent ID is only
     * changed before the app model is INITIALIZED; everything else, including server URLs,
     * credentials and interval, is updated on each configure.
     */
    private void configureHeartbeatManager(IAConfig config) throws IAConfigException {
        assert config != null;
        if (getMuleHelper().getAppModelStatus() != MuleHelper.AppModelStatus.INITIALIZED) {
            getLogger().info(LogMessages.CONFIGURING_AGENT_HEARTBEAT_ID_UPDATE.getLogMessage(
                    config.getId()));
            getHeartbeatManager().setAgentId(config.getId());
            getSettings().setId(config.getId());
        } else {
            // once initialized, the agent ID is kept as it is
            getLogger().info(LogMessages.CONFIGURING_AGENT_HEARTBEAT_ID_KEEP.getLogMessage(
                    getSettings().getId()));
        }
        getHeartbeatManager().setProxyConfig(config.getProxyConfig()); 
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEARTBEAT_WSAUTH_UPDATE.getLogMessage(
                config.getWsAuth().getUser(), config.getWsAuth().getCompany()));
        getHeartbeatManager().setWsAuth(config.getWsAuth());
        getSettings().setWebServicesUserName(config.getWsAuth().getUser());
        getSettings().setWebServicesPassword(config.getWsAuth().getPassword());
        getSettings().setCompanyName(config.getWsAuth().getCompany());
        // Each configure marks the agent ACTIVE; only doShutdown sets it to SHUTDOWN.
        getHeartbeatManager().setAgentStatus(AGENT_ACTIVE);
        getHeartbeatManager().setBaseUrl(config.getServiceUrl());
        // The logging loops exhaust the iterators they obtain, so getPrimaryServerUrls and
        // getSecondaryServerUrls are called again for each later consumer instead of reusing
        // these.
        for (Iterator<URI> iter = config.getPrimaryServerUrls(); iter.hasNext();) {
            getLogger().info(LogMessages.CONFIGURING_AGENT_PRIMARY_HEARTBEAT_URL.getLogMessage(iter.next()));
        }
        for (Iterator<URI> iter = config.getSecondaryServerUrls(); iter.hasNext();) {
            getLogger().info(LogMessages.CONFIGURING_AGENT_SECONDARY_HEARTBEAT_URL.getLogMessage(iter.next()));
        }
        getSettings().setPrimaryServerUrls(config.getPrimaryServerUrls());
        getSettings().setSecondaryServerUrls(config.getSecondaryServerUrls());
        getHeartbeatManager().setPrimaryServerUrls(config.getPrimaryServerUrls());
        getHeartbeatManager().setSecondaryServerUrls(config.getSecondaryServerUrls());
        getHeartbeatManager().setPrimaryRetryAttempts(config.getPrimaryRetryAttempts());
        getHeartbeatManager().setRecoveryInterval(config.getRecoveryInterval());
        getHeartbeatManager().setAccessPassword(config.getAccessPassword());
        // Direct ESR is allowed only when the configured ESR mode is DIRECT; any other mode gives
        // false.
        getHeartbeatManager().setAllowsDirectESR(config.getESRMode() == IAConfigFile.ESRMode.DIRECT);
        getLogger().info(LogMessages.CONFIGURING_AGENT_HEARTBEAT_INTERVAL_UPDATE.getLogMessage(Long.valueOf(config.getHeartbeatInterval())));
        getHeartbeatManager().setHeartbeatInterval(config.getHeartbeatInterval());
        getSettings().setHeartbeatInterval(config.getHeartbeatInterval());
    }

    /**
     * Only an assertion guards the range here, since setShutdownMillis already rejects negative
     * values.
     */
    private long getShutdownMillis() {
        assert shutdownMillis >= 0;
        return shutdownMillis;
    }

    /**
     * Collaborator getters fail fast with UnsetEntityException instead of returning null when the
     * matching setter was never called.
     */
    private File getConfigFile() {
        if (configFile == null) throw new UnsetEntityException("configFile");
        return configFile;
    }

    private ServicesManager getServicesManager() {
        if (servicesManager == null) throw new UnsetEntityException("servicesManager");
        return servicesManager;
    }

    private HeartbeatManager getHeartbeatManager() {
        if (heartbeatManager == null) throw new UnsetEntityException("heartbeatManager");
        return heartbeatManager;
    }

    private AdminGateway getAdminGateway() {
        if (adminGateway == null) throw new UnsetEntityException("adminGateway");
        return adminGateway;
    }

    private APClientGateway getAPClientGateway() {
        if (apclientGateway == null) throw new UnsetEntityException("apclientGateway");
        return apclientGateway;
    }

    private GlobalServicePool getServicePool() {
        if (servicePool == null) throw new UnsetEntityException("servicePool");
        return servicePool;
    }

    private MessageExchanger getMessageExchanger() {
        if (messageExchanger == null) throw new UnsetEntityException("messageExchanger");
        return messageExchanger;
    }

    private ProxyAuthenticator getGlobalAuth() {
        if (globalAuth == null) throw new UnsetEntityException("globalAuth");
        return globalAuth;
    }

    private QueueManager getQueueManager() {
        if (queueManager == null) throw new UnsetEntityException("queueManager");
        return queueManager;
    }

    /**
     * The start timestamp and settings are set only by doModelInitializing; before that, these
     * getters return null, or trip an assertion when assertions are on.
     */
    private Date getStartTimestamp() {
        assert startTimestamp != null;
        return startTimestamp;
    }

    private void setStartTimestamp(Date startTimestamp) {
        assert startTimestamp != null;
        this.startTimestamp = startTimestamp;
    }

    /**
     * Shared, mutable settings object, written by configure and the configure helpers, read by
     * getStatus and displaySettings.
     */
    private DisplaySettingsResponseImpl getSettings() {
        assert settings != null;
        return settings;
    }

    private void setSettings(DisplaySettingsResponseImpl settings) {
        assert settings != null;
        this.settings = settings;
    }

    /**
     * Creates one service per service config, all with the config's service URL. Returns true if
     * at least one was created; the first creation failure throws and stops the loop.
     */
    private boolean createServices(IAConfig config) throws URISyntaxException, ServiceCreationException {
        assert config != null;
        getLogger().info(LogMessages.CREATING_SERVICES_BEGIN.getLogMessage(config.getLocation()));
        boolean serviceCreated = false;
        for (Iterator<ServiceConfig> iter = config.getServiceConfigs(); iter.hasNext();) {
            createService(iter.next(), config.getServiceUrl());
            serviceCreated = true;
        }
        getLogger().info(LogMessages.CREATING_SERVICES_END.getLogMessage(config.getLocation()));
        return serviceCreated;
    }

    /**
     * Asks the services manager to add a service for the config at the given URL; failures surface
     * as ServiceCreationException or URISyntaxException.
     */
    private void createService(ServiceConfig config, URI serviceUrl) throws URISyntaxException, ServiceCreationException {
        assert config != null;
        assert serviceUrl != null;
        getLogger().info(LogMessages.CREATING_SERVICE.getLogMessage(
                config.getDomain(), config.getName(), config.getLocation(), serviceUrl));
        getServicesManager().addService(config, serviceUrl);
        getLogger().info(LogMessages.CREATING_SERVICE_SUCCESS.getLogMessage(
                config.getDomain(), config.getName(), config.getLocation(), serviceUrl));
    }

    /**
     * Shuts down each running proxy whose domain and name are missing from the new config and
     * returns true if any was shut down. For example, running A and B with a new config listing
     * only A shuts down B alone.
     */
    private boolean shutdownServices(IAConfig config) {
        assert config != null;
        getLogger().info(LogMessages.SHUTDOWN_SERVICES_BEGIN.getLogMessage(config.getLocation()));
        boolean serviceShutdown = false;
        for (Iterator<ServiceProxy> iter = getServicesManager().getProxies(); iter.hasNext();) {
            ServiceProxy proxy = iter.next();
            try {
                // Used only as an existence probe; the ServiceNotFoundException it throws is what
                // selects a service for shutdown.
                config.getServiceConfig(proxy.getDomain(), proxy.getName());
            } catch (ServiceNotFoundException ex) {
                shutdownService(proxy);
                serviceShutdown = true;
            }
        }
        getLogger().info(LogMessages.SHUTDOWN_SERVICES_END.getLogMessage(config.getLocation()));
        return serviceShutdown;
    }

    /**
     * Shuts the proxy down without removing it from the services manager; removal is done
     * separately by removeService.
     */
    private void shutdownService(ServiceProxy proxy) {
        assert proxy != null;
        getLogger().info(LogMessages.SHUTDOWN_SERVICE.getLogMessage(proxy.getDomain(), proxy.getName()));
        proxy.shutdown();
        getLogger().info(LogMessages.SHUTDOWN_SERVICE_SUCCESS.getLogMessage(proxy.getDomain(), proxy.getName()));
    }

    /**
     * Removes every proxy from the services manager, each through removeService, so each is
     * suspended with interrupt first.
     */
    private boolean removeAllServices() throws ServiceRemovalException {
        getLogger().info(LogMessages.REMOVING_SERVICES_BEGIN.getLogMessage());
        boolean serviceRemoved = false;
        for (Iterator<ServiceProxy> iter = getServicesManager().getProxies(); iter.hasNext();) {
            removeService(iter.next());
        }
        getLogger().info(LogMessages.REMOVING_SERVICES_END.getLogMessage());
        return serviceRemoved;
    }

    /**
     * Suspends the proxy with interrupt before removing it by domain and name; a state-change
     * failure on that suspend is ignored so removal still goes ahead.
     */
    private void removeService(ServiceProxy proxy) throws ServiceRemovalException {
        assert proxy != null;
        getLogger().info(LogMessages.REMOVING_SERVICE.getLogMessage(proxy.getDomain(), proxy.getName()));
        try { proxy.suspend(true); } catch (ServiceStateChangeException ignored) { /* do nothing */ }
        getServicesManager().removeService(proxy.getDomain(), proxy.getName());
        getLogger().info(LogMessages.REMOVING_SERVICE_SUCCESS.getLogMessage(proxy.getDomain(), proxy.getName()));
    }

    /**
     * Rebuilds one service in place: shutdown, forced heartbeat, removal, then creation from the
     * new config. The assertion requires the running proxy and the new config to share an ID.
     */
    private void reloadService(ServiceProxy proxy, ServiceConfig config, URI serviceUrl) throws ServiceRemovalException, ServiceCreationException, URISyntaxException {
        assert proxy != null;
        assert config != null;
        assert serviceUrl != null;
        assert proxy.getId().equals(config.getId());
        getLogger().info(LogMessages.RELOADING_SERVICE.getLogMessage(
                proxy.getDomain(), proxy.getName(), config.getLocation(), serviceUrl));
        // The proxy is shut down, and the heartbeat forced, before removal and recreation.
        shutdownService(proxy);
        getHeartbeatManager().forceHeartbeat(true);
        removeService(proxy);
        createService(config, serviceUrl);
        getLogger().info(LogMessages.RELOADING_SERVICE_SUCCESS.getLogMessage(
                proxy.getDomain(), proxy.getName(), config.getLocation(), serviceUrl));
    }

    /**
     * Runs the shutdown steps on a separate daemon thread and waits at most getShutdownMillis for
     * it. If the wait times out, a warning is logged and the method returns while the thread may
     * still be working. Being a daemon, that thread does not keep the JVM alive.
     */
    private void doShutdown() {
        // Order inside the thread: stop the APClient gateway, shut down each service, report
        // SHUTDOWN in a forced heartbeat, stop heartbeats, then stop message exchange. The first
        // exception ends the sequence and is only logged.
        Thread shutdownThread = new Thread(SHUTDOWN_THREAD_NAME) {
            @Override
            public void run() {
                try {
                    getSysLogger().info(LogMessages.SHUTDOWN_BEGIN.getLogMessage(Long.valueOf(getShutdownMillis())));
                    getLogger().info(LogMessages.SHUTDOWN_APCLIENT_GATEWAY.getLogMessage());
                    getAPClientGateway().stop();
                    for (Iterator<ServiceProxy> iter = getServicesManager().getProxies(); iter.hasNext();) {
                        shutdownService(iter.next());
                    }
                    getSysLogger().info(LogMessages.SHUTDOWN_HEARTBEAT.getLogMessage());
                    getHeartbeatManager().setAgentStatus(AGENT_SHUTDOWN);
                    getHeartbeatManager().forceHeartbeat(true);
                    getHeartbeatManager().stop();
                    getSysLogger().info(LogMessages.SHUTDOWN_MESSAGING.getLogMessage());
                    getMessageExchanger().stop();
                    getSysLogger().info(LogMessages.SHUTDOWN_END.getLogMessage());
                } catch (Exception ex) { getSysLogger().error(LogMessages.SHUTDOWN_FAILURE.getLogMessage(), ex); }
            }
        }; try {
            shutdownThread.setDaemon(true);
            shutdownThread.start();
            // With the default 300000 ms this waits up to five minutes; with 0 it waits until the
            // thread ends.
            shutdownThread.join(getShutdownMillis());
            // If the calling thread is interrupted while waiting, the catch below passes the
            // interrupt on to the shutdown thread and returns.
            if (shutdownThread.isAlive() ) getSysLogger().warn(
                    LogMessages.SHUTDOWN_TIMEOUT.getLogMessage(Long.valueOf(getShutdownMillis())));
        } catch (InterruptedException ex) { shutdownThread.interrupt(); }
    }

}
