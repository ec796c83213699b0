/*
 * Keeps this agent registered with a group of primary servers through periodic SOAP heartbeats.
 * After too many failed primary rounds it fails over to a secondary group, and it returns to the
 * primary group when a recovery interval expires or the secondary group fails. Each round runs in
 * doHeartbeat, called from the timer built in start(), from forceHeartbeat or from doWork. It
 * picks a group by pingState, tries that group's servers one at a time through sendHeartbeats, and
 * records per-server results in the Stats maps that getHeartbeatStats snapshots for readers. A
 * server's reply feeds polling settings to the configuration and message exchanger, listed
 * services to the global service pool, and status transitions to the health monitor. The round
 * ends by handing the message exchanger a server URL, or null once the overall status is FAILED.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.HeartbeatStats.Status;
import com.telviro.integrationagent.config.ServiceConfig;
import com.telviro.integrationagent.exceptions.HeartbeatRejectedException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ServiceRegistrationException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.security.EncryptionUtils;
import com.telviro.integrationagent.security.SymmetricCipherException;
import com.telviro.integrationagent.services.GlobalService;
import com.telviro.integrationagent.services.GlobalServiceImpl;
import com.telviro.integrationagent.services.GlobalServicePool;
import com.telviro.integrationagent.services.ProxyConfig;
import com.telviro.integrationagent.services.ServiceProxy;
import com.telviro.integrationagent.soap.RegisterConfigureIntegrationAgentWebServiceStub;
import com.telviro.integrationagent.soap.RegisterIntegrationAgentWebServiceStub;
import com.telviro.integrationagent.soap.WebServiceAuth;
import com.telviro.integrationagent.timer.IntervalTimer;
import com.telviro.integrationagent.timer.ResilientTimerImpl;
import com.telviro.integrationagent.util.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.transport.http.HttpTransportProperties;

/**
 * setConfiguration and setMessageExchanger have to be called before the first heartbeat round. The
 * configuration is dereferenced without a check, and getMessageExchanger throws
 * UnsetEntityException while the exchanger is unset. The failover state (pingState,
 * failedPrimaryAttempts, beginSecondaryMillis, currentStatus) is read and written only from the
 * synchronized doHeartbeat path, so rounds from the timer and from forced calls never interleave.
 */
public class HeartbeatManagerImpl extends IntegrationAgentObject implements HeartbeatManager {

    /**
     * Service status text compared case-insensitively in the addServices2GlobalPool methods;
     * services reporting it are left out of the global pool.
     */
    private static final String SERVICE_FAILED = "FAILED";

    /**
     * Passed to the timer as its name and to the health monitor when a tick fails with a non-fatal
     * error.
     */
    private static final String HEARTBEAT_TIMER_NAME = "Heartbeat";

    /**
     * Seconds between timer ticks until setHeartbeatInterval changes it; also sent to the server
     * in milliseconds with every request.
     */
    private static final long DEFAULT_HEARTBEAT_INTERVAL = 10;
    
    /**
     * Seconds handed to ResilientTimerImpl as its timeout. The value is read only when start()
     * builds the timer, so a later setHeartbeatTimeout affects only the next timer created.
     */
    private static final long DEFAULT_HEARTBEAT_TIMEOUT = 60;

    /**
     * Resource bundle base name looked up on every request to build the agent status string.
     */
    private static final String VERSION_RESOURCE = "xmatters-version";

    /**
     * Key inside that bundle whose value becomes the middle field of the status string.
     */
    private static final String VERSION_KEY = "version";

    /**
     * Receives the services listed in each accepted response; set through setServicePool, which
     * rejects null.
     */
    private GlobalServicePool servicePool;
    /**
     * Told at the end of every round which server URL to exchange messages with. It also receives
     * the exchange interval after the enhanced heartbeat applies server-supplied settings.
     */
    private MessageExchanger messageExchanger;

    /**
     * Sent as the request's name field on every heartbeat.
     */
    private String agentId;
    /**
     * First field of the pipe-separated agent status string built by getAgentStatusVersionAndOs.
     */
    private String agentStatus;
    /**
     * Sent as the request's url field, so a null value fails the request build with a
     * NullPointerException inside the round.
     */
    private URI baseUrl;
    /**
     * Proxies grouped by domain. The map is replaced as a whole by setProxies and read by both
     * request builders to list the services this agent hosts.
     */
    private Map<String,List<ServiceProxy>> proxyMap;

    /**
     * Zero is accepted here; negative values are rejected by setHeartbeatInterval.
     */
    private long heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL; // seconds
    /**
     * Always positive: the setter rejects zero and negatives, and the default is 60.
     */
    private long heartbeatTimeout = DEFAULT_HEARTBEAT_TIMEOUT;   // seconds
    /**
     * Non-null only between start() and stop(); every access from start, stop and
     * setHeartbeatInterval holds heartbeatTimerLock.
     */
    private IntervalTimer heartbeatTimer;
    // Guards heartbeatTimer. It is not this object's monitor, which a tick's doHeartbeat takes
    // while stop() waits for the tick.
    private final Object heartbeatTimerLock = new Object();

    /**
     * Per-server status keyed by URL for the primary group. It is a concurrent map because
     * getHeartbeatStats can read it from other threads while a round updates it.
     */
    private ConcurrentHashMap<URI,Stats> primaryStatsMap;
    /**
     * Same structure for the secondary group, rebuilt by setSecondaryServerUrls.
     */
    private ConcurrentHashMap<URI,Stats> secondaryStatsMap;

    /**
     * Number of consecutive failed primary rounds tolerated. Failover happens once
     * failedPrimaryAttempts exceeds it, so 0 fails over after the first failed round and 2 after
     * the third.
     */
    private int primaryRetryAttempts;
    /**
     * Seconds to stay on the secondary group before retrying the primary. Zero disables both the
     * timed failback and the failback after a failed secondary round.
     */
    private long recoveryInterval;
    /**
     * Encrypted with EncryptionUtils each time a request is built, so it is stored here as given.
     */
    private String accessPassword;
    /**
     * Passed unchanged into every request's allowsDirectESR field.
     */
    private boolean allowsDirectESR;

    /**
     * Which server group the next round contacts; resetHeartbeat returns it to PING_PRIMARY.
     */
    private enum PingState {PING_PRIMARY,PING_SECONDARY};
    /**
     * Starts as PING_PRIMARY through the constructor's resetHeartbeat call.
     */
    private PingState pingState;
    /**
     * Consecutive primary rounds in which no server produced a URL. It is reset to zero by an
     * acceptance, by resetHeartbeat, and by setPrimaryServerConnected when that method sends no
     * notification.
     */
    private int failedPrimaryAttempts;
    /**
     * Wall-clock milliseconds at the moment of failover. It is compared with the recovery interval
     * only while pingState is PING_SECONDARY.
     */
    private long beginSecondaryMillis;
    /**
     * Overall status across both groups. It is used to fire health-monitor notifications only on
     * transitions and to decide whether the exchanger gets a URL or null.
     */
    private Status currentStatus;

    /**
     * One stub serves every server, so its target endpoint is reassigned before each call.
     */
    private RegisterIntegrationAgentWebServiceStub wsStub; // The original heartbeat
    /**
     * Shared across servers like wsStub, with its endpoint set on each call in sendEnhanced.
     */
    private RegisterConfigureIntegrationAgentWebServiceStub wsStubEnhanced; // The enhanced heartbeat

    /**
     * Receives polling settings from enhanced responses. sendHeartbeat checks its
     * isUsingOriginalHeartbeat flag to decide whether to also send the original heartbeat.
     */
    private ConfigurationManager configuration;

    /**
     * Optional. When null or not enabled, neither request builder sets proxy properties on its
     * stub.
     */
    private ProxyConfig proxyConfig;

    /**
     * Status text that means success. checkResponse compares it case-sensitively, while the
     * addServices2GlobalPool methods compare it ignoring case.
     */
    private static final String RESPONSE_OK = "OK";

    /**
    * Status of the last heartbeat attempt for a particular server.
    */
    private class Stats {
        /**
        * Server URL.
        */
        private URI url;
        /**
        * Heartbeat status.
        */
        private Status status;
        /**
        * The time of the last heartbeat attempt.
        */
        private Date lastAttemptTimestamp;
        /**
        * The time the heartbeat status last changed.
        */
        private Date lastChangeTimestamp;
    }

    /**
     * Constructor.
     */
    public HeartbeatManagerImpl() throws AxisFault {
        // Collections are created before resetHeartbeat and the stubs, so setters and snapshots
        // can run against empty maps right after construction.
        setProxyMap(new HashMap<String,List<ServiceProxy>>());
        setPrimaryStatsMap(new ConcurrentHashMap<URI,Stats>());
        setSecondaryStatsMap(new ConcurrentHashMap<URI,Stats>());
        // Puts the state machine in PING_PRIMARY with a zero failure count before any round can
        // run.
        resetHeartbeat();
        setWsStub(new RegisterIntegrationAgentWebServiceStub());
        // Asks Axis2 to reuse its HTTP client across calls made through this stub. Each round may
        // call it once per server.
        getWsStub()._getServiceClient().getOptions().setProperty("REUSE_HTTP_CLIENT",Boolean.TRUE);
        setWsStubEnhanced(new RegisterConfigureIntegrationAgentWebServiceStub());
        // The enhanced stub gets the same client-reuse option as the original one.
        getWsStubEnhanced()._getServiceClient().getOptions().setProperty("REUSE_HTTP_CLIENT",Boolean.TRUE);
        // Starting at UNKNOWN makes setPrimaryServerAccepted skip the health-monitor notification
        // for the first primary acceptance after construction.
        setCurrentStatus(Status.UNKNOWN);
    }

    public void setServicePool(GlobalServicePool servicePool) {
        // Null is rejected at once rather than surfacing later as an assertion in getServicePool.
        if (servicePool == null) throw new NullArgumentException("service pool");
        this.servicePool = servicePool;
    }

    public void setMessageExchanger(MessageExchanger messageExchanger) {
        // Null is rejected here; until this is called, getMessageExchanger throws
        // UnsetEntityException at the end of each round.
        if (messageExchanger == null) throw new NullArgumentException("messageExchanger");
        this.messageExchanger = messageExchanger;
    }

    /** {@inheritDoc} */
    public void setAgentId(String id) {
        // Validated by StringUtils.ensureNonEmpty before being stored; the stored value is sent as
        // the request's name.
        StringUtils.ensureNonEmpty("id", id);
        agentId = id;
    }

    /** {@inheritDoc} */
    public void setWsAuth(WebServiceAuth wsAuth) {
         // Delegates to the superclass. getWsAuth later supplies the user, password and company
         // fields of every request.
         super.setWsAuth(wsAuth);
    }

    /** {@inheritDoc} */
    public void setAgentStatus(String status) {
        // Validated the same way as the id; the stored text leads the status string sent to the
        // server.
        StringUtils.ensureNonEmpty("status", status);
        agentStatus = status;
    }

    /** {@inheritDoc} */
    public void setBaseUrl(URI url) {
        // Null is rejected because every request calls toString on this URL.
        if (url == null) throw new NullArgumentException("url");
        baseUrl = url;
    }

    /** {@inheritDoc} */
    public void setProxies(Iterator<ServiceProxy> proxies) {
        // Groups proxies by their domain in a local map, then assigns it in one step, so the
        // previous map is replaced rather than modified. Example: A and B in domain d1 and C in d2
        // give {d1:[A,B], d2:[C]}. An empty iterator leaves no domains, so requests list no
        // services.
        if (proxies == null) throw new NullArgumentException("proxies");
        Map<String,List<ServiceProxy>> proxyMap = new HashMap<String,List<ServiceProxy>>();
        while (proxies.hasNext()) {
            ServiceProxy proxy = proxies.next();
            if (proxyMap.get(proxy.getDomain()) == null) {
                proxyMap.put(proxy.getDomain(), new ArrayList<ServiceProxy>());
            }
            proxyMap.get(proxy.getDomain()).add(proxy);
        }
        setProxyMap(proxyMap);
    }

    /** {@inheritDoc} */
    public void setHeartbeatInterval(long interval) {
        // Negative intervals are rejected; zero passes this check and is forwarded to the timer
        // unchanged.
        if (interval < 0) throw new IllegalArgumentException(LogMessages.HEARTBEAT_INVALID_INTERVAL.getLogMessage(interval));
        // Holding the timer lock keeps the field update and the live timer's updateInterval
        // together, so they cannot race start() or stop(). It also means this call waits while
        // stop() is waiting for a tick to finish.
        synchronized (heartbeatTimerLock) {
            heartbeatInterval = interval;
            if (getHeartbeatTimer() != null) {
                getHeartbeatTimer().updateInterval(interval,TimeUnit.SECONDS);
            }
        }
    }

    public void setHeartbeatTimeout(long timeout) {
        // Zero and negative values are rejected. The new timeout reaches only a timer created by a
        // later start().
        if (timeout <= 0) throw new IllegalArgumentException(LogMessages.APCLIENT_GATEWAY_INVALID_TIMEOUT.getLogMessage(timeout));
        heartbeatTimeout = timeout;
    }

    /** {@inheritDoc} */
    public void setPrimaryServerUrls(Iterator<URI> urls) {
        // Clears the primary map first, then adds each URL with status UNKNOWN and no timestamps.
        // A repeated URL keeps only its last entry. An empty iterator leaves the group empty, so
        // every later primary round counts as a failure.
        if (urls == null) throw new NullArgumentException("urls");
        getPrimaryStatsMap().clear();
        while (urls.hasNext()) {
            Stats stats = new Stats();
            stats.url = urls.next();
            stats.status = Status.UNKNOWN;
            getPrimaryStatsMap().put(stats.url,stats);
        }
    }

    /** {@inheritDoc} */
    public void setSecondaryServerUrls(Iterator<URI> urls) {
        // Same rebuild for the secondary map. With an empty secondary group, pingSecondaryServers
        // finds no non-FAILED status and declares the overall heartbeat FAILED.
        if (urls == null) throw new NullArgumentException("urls");
        getSecondaryStatsMap().clear();
        while (urls.hasNext()) {
            Stats stats = new Stats();
            stats.url = urls.next();
            stats.status = Status.UNKNOWN;
            getSecondaryStatsMap().put(stats.url,stats);
        }
    }
    
    /** {@inheritDoc} */
    public void setPrimaryRetryAttempts(int primaryRetryAttempts) {
        // Zero is allowed and means failover after the very first failed primary round.
        if (primaryRetryAttempts < 0 ) throw new IllegalArgumentException(LogMessages.HEARTBEAT_MANAGER_INVALID_PRIMARY_RETRY_ATTEMPTS.getLogMessage(primaryRetryAttempts));
        this.primaryRetryAttempts = primaryRetryAttempts;
    }

    /** {@inheritDoc} */
    public void setRecoveryInterval(long recoveryInterval) {
        // Zero is allowed and turns off both timed failback and failback after a failed secondary
        // round.
        if ( recoveryInterval < 0 ) throw new IllegalArgumentException(LogMessages.HEARTBEAT_MANAGER_INVALID_RECOVERY_INTERVAL.getLogMessage(recoveryInterval));
        this.recoveryInterval = recoveryInterval;
    }

    /** {@inheritDoc} */
    public void setAccessPassword(String accessPassword) {
        // Only null is rejected; an empty password is stored and encrypted like any other.
        if (accessPassword == null ) throw new NullArgumentException("accessPassword");
        this.accessPassword = accessPassword;
    }

    /** {@inheritDoc} */
    public void setAllowsDirectESR(boolean allowed) {
        // Stored as given and copied into every subsequent request.
        allowsDirectESR = allowed;
    }

    /** {@inheritDoc} */
    public void forceHeartbeat(boolean wait) {
        // With wait set, the round runs on the caller's thread and returns when it completes.
        // Otherwise a new thread runs it. In both cases doHeartbeat's monitor serializes the round
        // with timer ticks and other forced rounds.
        if (wait) {
            doHeartbeat();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    doHeartbeat();
                }
            }).start();
        }
    }

    /**
     * Performs a heartbeat with a modified heartbeat interval.
     * 
     * @param wait Controls whether to wait for the heartbeat or execute it on
     * a separate thread.
     * @param heartbeatInterval The heartbeat interval to use for the heartbeat.
     */
    void forceHeartbeat(boolean wait,long heartbeatInterval) {
        // The interval is updated first, including on a running timer, so the forced request
        // already carries the new value.
        setHeartbeatInterval(heartbeatInterval);
        forceHeartbeat(wait);
    }

    /** {@inheritDoc} */
    public Iterator<HeartbeatStats> getHeartbeatStats() {
        // Primary snapshots come first, then secondary. Wrapping the list as unmodifiable keeps
        // callers from removing entries through the returned iterator.
        ArrayList<HeartbeatStats> snapshotList = new ArrayList<HeartbeatStats>();
        snapshotList.addAll(getHeartbeatStats(getPrimaryStatsMap()));
        snapshotList.addAll(getHeartbeatStats(getSecondaryStatsMap()));
        return Collections.unmodifiableList(snapshotList).iterator();
    }

    /** {@inheritDoc} */
    public void start() {
        // Does nothing when a timer already exists, so repeated start() calls create only one
        // timer.
        synchronized (heartbeatTimerLock) {
            if (getHeartbeatTimer() == null) {
                Runnable doHeartbeat = new Runnable() {
                    public void run() {
                        doHeartbeat();
                    }
                };

                // A ResilientTimerImpl.FatalError escaping the timer is reported as an agent
                // failure. Any other uncaught error is reported as a failure of the heartbeat
                // periodic task.
                Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable ex) {
                        if (ex instanceof ResilientTimerImpl.FatalError) {
                            getHealthMonitor().agentFailed(ex);
                        } else {
                            getHealthMonitor().periodicTaskFailed(HEARTBEAT_TIMER_NAME,ex);
                        }
                    }
                };

                // Interval and timeout are read now; later interval changes reach this timer
                // through updateInterval, and timeout changes do not.
                setHeartbeatTimer(new ResilientTimerImpl(HEARTBEAT_TIMER_NAME,doHeartbeat,getHeartbeatInterval(),getHeartbeatTimeout(),TimeUnit.SECONDS,exceptionHandler));
                getHeartbeatTimer().start();
            }
        }
    }

    /** {@inheritDoc} */
    public void stop() throws InterruptedException {
        // Shuts the timer down and waits with no practical limit for a running tick to finish. It
        // then clears the field so a later start() can build a fresh timer. Calling stop() with no
        // timer does nothing.
        synchronized (heartbeatTimerLock) {
            if (getHeartbeatTimer() != null) {
                getHeartbeatTimer().shutdown();
                getHeartbeatTimer().awaitTermination(Long.MAX_VALUE,TimeUnit.SECONDS);
                setHeartbeatTimer(null);
            }
        }
    }

    /**
     * Runs one heartbeat round on the caller's thread, ignores numCompletedEvents, and reports
     * true in every case.
     */
    public boolean doWork(int numCompletedEvents) {
        doHeartbeat();
        return true;
    }

    /**
     * Copies each Stats under its own lock, the same lock setHeartbeatStatus takes, so a snapshot
     * never mixes a new status with old timestamps. A server still at UNKNOWN has not been
     * contacted and has no timestamps, so only its URL goes into its snapshot.
     */
    private ArrayList<HeartbeatStats> getHeartbeatStats(ConcurrentHashMap<URI,Stats> stateMap) {
        ArrayList<HeartbeatStats> snapshotList = new ArrayList<HeartbeatStats>();
        for (Stats stats : stateMap.values()) {
            synchronized (stats) {
                HeartbeatStats snapshot = stats.status != Status.UNKNOWN ?
                        new HeartbeatStatsImpl(stats.url,stats.status,stats.lastChangeTimestamp,stats.lastAttemptTimestamp) :
                        new HeartbeatStatsImpl(stats.url);
                snapshotList.add(snapshot);
            }
        }
        return snapshotList;
    }

    /**
     * Synchronized so a timer tick and a forced round never run the state machine at the same
     * time. First it checks timed failback. Example: with recoveryInterval 300 and failover at
     * time T, a round at T+301 s sees 301000 ms > 300000 ms and resets to primary before pinging.
     * A round at exactly 300000 ms does not reset, because the comparison is strict.
     */
    private synchronized void doHeartbeat() {
        Date timestamp = new Date();
        if (getPingState() == PingState.PING_SECONDARY) {
            if (getRecoveryInterval() > 0 && ((System.currentTimeMillis() - getBeginSecondaryMillis()) > (getRecoveryInterval() * 1000))) {
                getLogger().warn(LogMessages.HEARTBEAT_FAILBACK_INTERVAL_EXPIRED.getLogMessage(getRecoveryInterval()));
                resetHeartbeat();
            }
        }

        // The two checks below are separate ifs rather than if/else. When pingPrimaryServers
        // switches the state to PING_SECONDARY, the secondary group is contacted in the same round
        // and its URL replaces the null from the primary attempt.
        URI url = null;
        if (getPingState() == PingState.PING_PRIMARY) {
            url = pingPrimaryServers(timestamp);
        }
        if (getPingState() == PingState.PING_SECONDARY) {
            url = pingSecondaryServers(timestamp);
        }

        // Unless the overall status is FAILED, the exchanger gets whatever URL this round
        // produced. That URL is null when no server answered, for example during primary retries
        // before failover.
        if (getCurrentStatus() != Status.FAILED) {
            getMessageExchanger().setWebServerUrl(url);
        } else {
            getMessageExchanger().setWebServerUrl(null);
        }

    }

    /**
     * A ServiceRegistrationException means a server answered but rejected some services. That
     * server's group status becomes CONNECTED, and its URL is returned so the caller treats it as
     * the answering server. Any other exception is logged and yields null, so the caller counts
     * the round as failed. An exception ends sendHeartbeats early, so the group's remaining
     * servers are not tried that round.
     */
    private URI connectToServerGroup(Date timestamp, String serverGroup, ConcurrentHashMap<URI,Stats> stateMap) {
        getLogger().info(LogMessages.HEARTBEAT_SERVER_BEGIN.getLogMessage(serverGroup));
        URI url = null;
        try {
            url = sendHeartbeats(stateMap);
        }
        catch (ServiceRegistrationException ex) {
            // The current ping state picks which connected notification to send. The stats passed
            // are fresh snapshots, so the CONNECTED status just written by the send path is
            // visible.
            if (getPingState() == PingState.PING_PRIMARY) {
                setPrimaryServerConnected(getHeartbeatStats(stateMap),timestamp,ex);
            } else if (getPingState() == PingState.PING_SECONDARY) {
                setSecondaryServerConnected(getHeartbeatStats(stateMap),timestamp,ex);
            }
            url = ex.getUrl(); // we determined which URL caused the problem.
        } catch (Exception ex) {
            getLogger().error(LogMessages.HEARTBEAT_UNEXPECTED_ERROR,ex);
        }
        return url;
    }
    
    /**
     * Any URL, including one from a ServiceRegistrationException, goes through
     * setPrimaryServerAccepted. A null URL adds one failure. Example with primaryRetryAttempts 2:
     * three failed rounds take the count to 1, 2 and 3, and on the third the state becomes
     * PING_SECONDARY with the switch time recorded. The warning shows the count before this
     * round's increment.
     */
    private URI pingPrimaryServers(Date timestamp) {
        URI url = connectToServerGroup(timestamp,"primary", getPrimaryStatsMap());
        
        if (url != null) {
            setPrimaryServerAccepted(getPrimaryStatsMap().get(url),timestamp);
        } else {
            // a heartbeat attempt with all primary servers failed.
            getLogger().warn(LogMessages.HEARTBEAT_PRIMARY_FAILURE.getLogMessage(getFailedPrimaryAttempts()));
            setFailedPrimaryAttempts((getFailedPrimaryAttempts() + 1));
            if (getFailedPrimaryAttempts() > getPrimaryRetryAttempts()) {
                if ( getRecoveryInterval() > 0 ) {
                    getLogger().warn(LogMessages.HEARTBEAT_FAILOVER_LIMIT.getLogMessage(getPrimaryRetryAttempts(), getRecoveryInterval()));
                } else {
                    getLogger().warn(LogMessages.HEARTBEAT_FAILOVER_INDEFINITE.getLogMessage(getPrimaryRetryAttempts()));
                }
                setPingState(PingState.PING_SECONDARY);
                setBeginSecondaryMillis(System.currentTimeMillis());
            }
        }
        return url;
    }

    /**
     * A secondary URL goes through setSecondaryServerAccepted. When none is produced, a positive
     * recoveryInterval sends the next round back to the primary group. The overall status turns
     * FAILED only if no secondary server has a non-FAILED status.
     */
    private URI pingSecondaryServers(Date timestamp) {
        URI url = connectToServerGroup(timestamp,"secondary",getSecondaryStatsMap());
        
        if (url != null) {
            setSecondaryServerAccepted(getSecondaryStatsMap().get(url),timestamp);
        } else {
            // a heartbeat attempt with all secondary servers failed.
            // determine the current status of the secondary 
            if ( getRecoveryInterval() > 0 ) {
                getLogger().warn(LogMessages.HEARTBEAT_SECONDARY_FAILURE_RECOVERING.getLogMessage(getRecoveryInterval()));
                resetHeartbeat();
            }
            // A group where every server was tried and failed leaves every entry FAILED. A round
            // cut short by an unexpected exception can leave untried servers at UNKNOWN or an
            // earlier status, and then FAILED is not declared. An empty group also ends as FAILED.
            Status result = Status.FAILED;
            for (Stats stat : getSecondaryStatsMap().values()) {
                if (stat.status != Status.FAILED) result = stat.status;
            }
            if (result == Status.FAILED) {
                setHeartbeatFailed(timestamp);
                resetHeartbeat();
            }
        }
        return url;
    }

    /**
     * Returns the state machine to the primary group with a clean failure count.
     * beginSecondaryMillis is left as is, since it is read only while pingState is PING_SECONDARY
     * and is rewritten on every failover.
     */
    private void resetHeartbeat() {
        setPingState(PingState.PING_PRIMARY);
        setFailedPrimaryAttempts(0);
    }

    /**
     * Tries servers in the map's iteration order, which for a ConcurrentHashMap need not match the
     * order the URLs were supplied. It returns the first server whose attempt did not end FAILED,
     * and after a normal sendHeartbeat that status can only be ACCEPTED. When every server fails,
     * or the map is empty, it returns null.
     */
    private URI sendHeartbeats(Map<URI,Stats> statsMap) throws Exception {
        assert statsMap != null;

        for (Stats stats : statsMap.values()) {
            getLogger().info(LogMessages.HEARTBEAT_BEGIN.getLogMessage(stats.url));
            sendHeartbeat(stats);
            if (stats.status != Status.FAILED) {
                getLogger().info(LogMessages.HEARTBEAT_SUCCESS.getLogMessage());
                return stats.url;
            }
        }
        return null;
    }

    /**
     * The enhanced heartbeat always goes first. If the original one also runs, its outcome
     * overwrites the status the enhanced call left, since both write the same Stats.
     * sendEnhancedHeartbeat calls switchToEnhancedHeartbeat, and sendEnhanced calls
     * switchToOriginalHeartbeat on an AxisFault, both before the check below reads the
     * configuration.
     */
    private void sendHeartbeat(Stats stats) throws Exception {
        assert stats != null;
        
        sendEnhancedHeartbeat(stats);
        if (configuration.isUsingOriginalHeartbeat()) {
            sendOriginalHeartbeat(stats);
        }
    }

    /**
     * Any exception from the call itself is logged, the server is marked FAILED with the time
     * taken before the call, and nothing is rethrown. Services are added to the pool before the
     * response is checked. A rejection or service error marks the server CONNECTED and is rethrown
     * so connectToServerGroup can classify it.
     */
    private void sendOriginalHeartbeat(Stats stats) throws Exception {
        Date timestamp = new Date();
        RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgentResponse response = null;
        try {
            response = sendHeartbeat(stats.url);
        } catch (Exception ex) {
            getLogger().error(LogMessages.HEARTBEAT_FAILURE.getLogMessage(stats.url),ex);
            setHeartbeatStatus(stats,timestamp,Status.FAILED);
            return;
        }
        try {
            addServices2GlobalPool(response);
            checkResponse(stats.url,response);
            setHeartbeatStatus(stats,new Date(),Status.ACCEPTED);
        } catch (Exception ex) {
            setHeartbeatStatus(stats,new Date(),Status.CONNECTED);
            throw ex;
        }
    }

    /**
     * Server-supplied settings are applied before the response status is checked, so a response
     * that is later rejected can still change polling intervals. Any exception while calling or
     * applying settings marks the server FAILED and returns without rethrowing. When the
     * configuration list is present, the exchanger's interval is refreshed from the configuration
     * after all keys are applied.
     */
    private void sendEnhancedHeartbeat(Stats stats) throws Exception {
        Date timestamp = new Date();
        configuration.switchToEnhancedHeartbeat();
        RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgentResponse response = null;
        try {
            response = sendEnhanced(stats.url);
            // Both the return object and its configuration list may be absent; when either is, no
            // settings are touched and the exchanger interval is not refreshed.
            if (response.get_return() != null && response.get_return().getSoapIntegrationAgentConfigurations() != null) {
                for (RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationAgentConfiguration conf : response.get_return().getSoapIntegrationAgentConfigurations().getConfiguration()) {
                    if (conf.getKey().equals("IA_POLLING_INTERVAL_BUSY")) {
                        configuration.setBusyIntervalInSeconds(readInt(conf,ConfigurationManager.IA_POLLING_INTERVAL_BUSY_DEFAULT));
                    } else if (conf.getKey().equals("IA_POLLING_INTERVAL_QUIET")) {
                        configuration.setQuietIntervalInSeconds(readInt(conf,ConfigurationManager.IA_POLLING_INTERVAL_QUIET_DEFAULT));
                    } else if (conf.getKey().equals("IA_POLLING_MAX_EMPTY_EXCHANGES")) {
                        configuration.setEmptyAPXMLExchangesCounter(readInt(conf,ConfigurationManager.IA_POLLING_MAX_EMPTY_EXCHANGES_DEFAULT));
                    } else {
                        // Unrecognized keys are logged at info level and skipped, so new
                        // server-side keys do not fail the heartbeat.
                        getLogger().info(LogMessages.MESSAGE_EXCHANGER_INVALID_CONF.getLogMessage(conf.getKey()));
                    }
                }
                getMessageExchanger().setExchangeInterval(configuration.getExchangeIntervalInSeconds());
                getLogger().debug(LogMessages.MESSAGE_EXCHANGER_CONFIGURATION.getLogMessage(configuration));
            }
        } catch (Exception ex) {
            // No logging here; an AxisFault has already been logged by sendEnhanced, while other
            // exceptions on this path are dropped silently apart from the FAILED status.
            setHeartbeatStatus(stats,timestamp,Status.FAILED);
            return;
        }
        try {
            // The pool update and checks follow the same order and status rules as in
            // sendOriginalHeartbeat.
            addServices2GlobalPoolEnhanced(response);
            checkResponseEnhanced(stats.url,response);
            setHeartbeatStatus(stats,new Date(),Status.ACCEPTED);
        } catch (Exception ex) {
            setHeartbeatStatus(stats,new Date(),Status.CONNECTED);
            throw ex;
        }
    }

    /**
     * Parses the value as a decimal int. Integer.parseInt throws NumberFormatException for null,
     * blank, padded, non-numeric or out-of-range text, and all of these fall back to the default
     * with a warning. Example: "abc" for the busy interval yields the busy default.
     */
    private int readInt(RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationAgentConfiguration conf,int def) {
        int result;
        try {
            result = Integer.parseInt(conf.getValue());
        }
        catch (NumberFormatException e) {
            getLogger().warn(LogMessages.MESSAGE_EXCHANGER_INVALID_FORMAT.getLogMessage(conf.getKey(),conf.getValue(),def));
            result = def;
        }
        return result;
    }

    /**
     * Lists only proxies whose configured clients include MG, and drops any domain left with no
     * such proxy. Example: d1 holding A (MG) and B (not MG), plus d2 holding only C (not MG),
     * sends one domain d1 containing A. Each service carries its name, runtime state text and URL.
     */
    private RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgentResponse sendHeartbeat(URI url) throws Exception {
        assert url != null;
        Map<String,List<ServiceProxy>> proxyMap = getProxyMap();
        RegisterIntegrationAgentWebServiceStub.SoapIntegrationService soapDomainList = new RegisterIntegrationAgentWebServiceStub.SoapIntegrationService();
        for (String domain : proxyMap.keySet()) {
            RegisterIntegrationAgentWebServiceStub.SoapIntegrationDomain soapDomain = new RegisterIntegrationAgentWebServiceStub.SoapIntegrationDomain();
            soapDomain.setName(domain);
            RegisterIntegrationAgentWebServiceStub.SoapServiceList soapServiceList = new RegisterIntegrationAgentWebServiceStub.SoapServiceList();
            for (ServiceProxy proxy : proxyMap.get(domain)) {
                if (proxy.getConfig().getClients().contains(ServiceConfig.ClientType.MG)) {
                    RegisterIntegrationAgentWebServiceStub.SoapService soapService = new RegisterIntegrationAgentWebServiceStub.SoapService();
                    soapService.setName(proxy.getName());
                    soapService.setStatus(proxy.getRuntimeState().toString());
                    soapService.setUrl(proxy.getUrl().toString());
                    soapServiceList.addService(soapService);
                }
            }
            if (soapServiceList.getService() != null && soapServiceList.getService().length > 0) {
                soapDomain.setServiceList(soapServiceList);
                soapDomainList.addDomain(soapDomain);
            }
        }

        RegisterIntegrationAgentWebServiceStub webServiceStub = getWsStub();
        // Proxy settings are copied onto the shared stub's options only when a proxy configuration
        // exists and is enabled.
        if (getProxyConfig() != null && getProxyConfig().isProxyEnabled()){
            if (getLogger().isDebugEnabled()) {
                getLogger().info(LogMessages.COMMUNICATIONS_PROXY_SERVER.getLogMessage(getProxyConfig().getHost(),Integer.toString(getProxyConfig().getPort()),getProxyConfig().getUsername()));
            }
            HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();

            proxyProperties.setProxyName(getProxyConfig().getHost());
            proxyProperties.setProxyPort(getProxyConfig().getPort());
            proxyProperties.setDomain(getProxyConfig().getNtlmDomain());
            proxyProperties.setUserName(getProxyConfig().getUsername());
            proxyProperties.setPassWord(getProxyConfig().getPassword());
            webServiceStub._getServiceClient().getOptions().setProperty("PROXY",proxyProperties);
        }
        // The stub is shared by all servers in both groups, so its endpoint has to be set for this
        // URL before every call.
        webServiceStub._getServiceClient().setTargetEPR(new EndpointReference(url.toString()));
        RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgent request = new RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgent();
        request.setPassword(getWsAuth().getPassword());
        request.setUser(getWsAuth().getUser());
        request.setServices(soapDomainList);
        request.setAgentStatus(getAgentStatusVersionAndOs());
        request.setName(getAgentId());
        request.setCompany(getWsAuth().getCompany());
        // The interval travels in milliseconds as text; the default 10 seconds is sent as "10000".
        request.setHeartbeatInterval(String.valueOf(TimeUnit.SECONDS.toMillis(getHeartbeatInterval())));
        request.setUrl(getBaseUrl().toString());
        // The access password is encrypted for each request; an encryption failure throws out of
        // this method and ends the round through connectToServerGroup.
        request.setAgentPassword(EncryptionUtils.encrypt(getAccessPassword()));
        request.setAllowsDirectESR(getAllowsDirectESR());
        RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgentResponse response = null;
        try {
            // An AxisFault is logged as a connection failure and rethrown so sendOriginalHeartbeat
            // marks the server FAILED.
            response = webServiceStub.RegisterIntegrationAgent(request);
            return response;
        }
        catch (org.apache.axis2.AxisFault aFault) {
            getLogger().error(LogMessages.HEARTBEAT_CONNECTION_FAILURE.getLogMessage());
            throw aFault;
        } 
        finally {
            // At debug level the request and response are logged with password elements masked.
            // This runs in finally, so a failed call still logs its request with a null response.
            if(getLogger().isDebugEnabled())
            {
                SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
                OMElement requestElement = getMaskedHeartbeatRequest(request,factory);
                getLogger().debug(LogMessages.HEARTBEAT_REQUEST.getLogMessage(requestElement));
                if(response == null) {
                    getLogger().debug(LogMessages.HEARTBEAT_RESPONSE.getLogMessage("null"));
                }
                else {
                    OMElement responseElement = getMaskedHeartbeatResponse(response,factory);
                    getLogger().debug(LogMessages.HEARTBEAT_RESPONSE.getLogMessage(responseElement));
                }
            }
        }
    }

    /**
     * Builds the same MG-only service list and request fields as the original heartbeat, but
     * through the enhanced stub types.
     */
    private RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgentResponse sendEnhanced(URI url) throws Exception {
        assert url != null;
        Map<String,List<ServiceProxy>> proxyMap = getProxyMap();
        RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationService soapDomainList = new RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationService();
        for (String domain : proxyMap.keySet()) {
            RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationDomain soapDomain = new RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationDomain();
            soapDomain.setName(domain);
            RegisterConfigureIntegrationAgentWebServiceStub.SoapServiceList soapServiceList = new RegisterConfigureIntegrationAgentWebServiceStub.SoapServiceList();
            for (ServiceProxy proxy : proxyMap.get(domain)) {
                if (proxy.getConfig().getClients().contains(ServiceConfig.ClientType.MG)) {
                    RegisterConfigureIntegrationAgentWebServiceStub.SoapService soapService = new RegisterConfigureIntegrationAgentWebServiceStub.SoapService();
                    soapService.setName(proxy.getName());
                    soapService.setStatus(proxy.getRuntimeState().toString());
                    soapService.setUrl(proxy.getUrl().toString());
                    soapServiceList.addService(soapService);
                }
            }
            if (soapServiceList.getService() != null && soapServiceList.getService().length > 0) {
                soapDomain.setServiceList(soapServiceList);
                soapDomainList.addDomain(soapDomain);
            }
        }

        RegisterConfigureIntegrationAgentWebServiceStub webServiceStub = getWsStubEnhanced();
        if (getProxyConfig() != null && getProxyConfig().isProxyEnabled()){
            if (getLogger().isDebugEnabled()) {
                getLogger().info(LogMessages.COMMUNICATIONS_PROXY_SERVER.getLogMessage(getProxyConfig().getHost(),Integer.toString(getProxyConfig().getPort()),getProxyConfig().getUsername()));
            }
            HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();

            proxyProperties.setProxyName(getProxyConfig().getHost());
            proxyProperties.setProxyPort(getProxyConfig().getPort());
            proxyProperties.setDomain(getProxyConfig().getNtlmDomain());
            proxyProperties.setUserName(getProxyConfig().getUsername());
            proxyProperties.setPassWord(getProxyConfig().getPassword());
            webServiceStub._getServiceClient().getOptions().setProperty("PROXY",proxyProperties);
        }
        // The enhanced stub is also shared across servers, so its endpoint is reassigned per call.
        webServiceStub._getServiceClient().setTargetEPR(new EndpointReference(url.toString()));
        RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgent request = new RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgent();
        request.setPassword(getWsAuth().getPassword());
        request.setUser(getWsAuth().getUser());
        request.setServices(soapDomainList);
        request.setAgentStatus(getAgentStatusVersionAndOs());
        request.setName(getAgentId());
        request.setCompany(getWsAuth().getCompany());
        request.setHeartbeatInterval(String.valueOf(TimeUnit.SECONDS.toMillis(getHeartbeatInterval())));
        request.setUrl(getBaseUrl().toString());
        request.setAgentPassword(EncryptionUtils.encrypt(getAccessPassword()));
        request.setAllowsDirectESR(getAllowsDirectESR());
        RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgentResponse response = null;
        try {
            // On an AxisFault the configuration is switched to the original heartbeat before
            // rethrowing. sendHeartbeat reads that configuration right after this attempt returns.
            response = webServiceStub.RegisterConfigureIntegrationAgent(request);
            return response;
        }
        catch (org.apache.axis2.AxisFault aFault) {
            configuration.switchToOriginalHeartbeat();
            getLogger().info(LogMessages.ENHANCED_HEARTBEAT_FAILURE.getLogMessage(url));
            throw aFault;
        } 
        finally {
            if(getLogger().isDebugEnabled())
            {
                SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
                OMElement requestElement = getMaskedHeartbeatRequest(request,factory);
                getLogger().debug(LogMessages.HEARTBEAT_REQUEST.getLogMessage(requestElement));
                if(response == null) {
                    getLogger().debug(LogMessages.HEARTBEAT_RESPONSE.getLogMessage("null"));
                }
                else {
                    OMElement responseElement = getMaskedHeartbeatResponse(response,factory);
                    getLogger().debug(LogMessages.HEARTBEAT_RESPONSE.getLogMessage(responseElement));
                }
            }
        }
    }
    
    /**
     * Each of the four overloads serializes one stub bean into an Axiom tree with the given SOAP
     * 1.2 factory, then masks it. The trees are built only for debug logging and are never sent.
     */
    private OMElement getMaskedHeartbeatRequest(RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgent request,SOAPFactory factory) throws Exception {
        // Create a heartbeat element for logging which obscures password values.
        OMElement requestElement = request.getOMElement(RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgent.MY_QNAME,factory);
        return maskPasswordProperties(requestElement);
    }

    private OMElement getMaskedHeartbeatRequest(RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgent  request,SOAPFactory factory) throws Exception {
        // Create a heartbeat element for logging which obscures password values.
        OMElement requestElement = request.getOMElement(RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgent.MY_QNAME,factory);
        return maskPasswordProperties(requestElement);
    }

    /**
     * Response trees are masked the same way, since server responses also carry password fields
     * for listed services.
     */
    private OMElement getMaskedHeartbeatResponse(RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgentResponse response,SOAPFactory factory) throws Exception{
        // Create a heartbeat element for logging which obscures password values.
        OMElement responseElement = response.getOMElement(RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgentResponse.MY_QNAME,factory);
        return maskPasswordProperties(responseElement);
    }

    private OMElement getMaskedHeartbeatResponse(RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgentResponse response,SOAPFactory factory) throws Exception{
        // Create a heartbeat element for logging which obscures password values.
        OMElement responseElement = response.getOMElement(RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgentResponse.MY_QNAME,factory);
        return maskPasswordProperties(responseElement);
    }

    // Used for logging purposes only.
    private OMElement maskPasswordProperties(OMElement element) {
        // Walks the element tree depth first and edits it in place. Any element whose local name
        // contains "password" in any letter case, such as agentPassword, has its text replaced.
        // The same element is returned for chaining.
        Iterator<OMElement> childIterator = element.getChildElements();
        while(childIterator.hasNext())
        {
            OMElement child = childIterator.next();
            if(child.getLocalName().toLowerCase().contains("password"))
            {
                 // setText replaces the element's content, so the recursive call below finds
                 // nothing left under a masked element.
                 child.setText("**MASKED**");
            }
            maskPasswordProperties(child);
        }
        return element;
    }

    /**
     * Joins the configured agent status, the bundle's version value and the os.name system
     * property with pipes, giving text of the form status|version|os. The bundle is looked up on
     * every call, and a missing bundle or key throws out of request building.
     */
    private String getAgentStatusVersionAndOs() {
        ResourceBundle bundle = ResourceBundle.getBundle(VERSION_RESOURCE);
        String version = bundle.getString(VERSION_KEY);
        String os = System.getProperty("os.name");
        return getAgentStatus() + "|" + version + "|" + os;
    }

    /**
     * The overall status must equal "OK" exactly, including case, or a HeartbeatRejectedException
     * ends the check. Every listed service whose status is not "OK" is added to one
     * ServiceRegistrationException, so all rejected services are reported together rather than
     * only the first.
     */
    private void checkResponseEnhanced(URI url,RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgentResponse response) throws HeartbeatRejectedException,ServiceRegistrationException {
        assert url != null;
        assert response != null;
        if (!response.get_return().getStatus().equals(RESPONSE_OK)) {
            throw new HeartbeatRejectedException(url,response.get_return().getStatus());
        }

        ServiceRegistrationException ex = new ServiceRegistrationException(url);
        boolean rejected = false;

        // check that all services were registered
        if (response.get_return().getSoapIntegrationService() != null) {
            RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationDomain[] domains = response.get_return().getSoapIntegrationService().getDomain();
            if (domains != null) {
                for (RegisterConfigureIntegrationAgentWebServiceStub.SoapIntegrationDomain domain : domains) {
                    // Each returned domain is expected to carry a service list; a domain without
                    // one fails the check with a NullPointerException.
                    for (RegisterConfigureIntegrationAgentWebServiceStub.SoapService service : domain.getServiceList().getService()) {
                        if (!service.getStatus().equals(RESPONSE_OK)) {
                            ex.addService(domain.getName(), service.getName(), service.getStatus());
                            rejected = true;
                        }
                    }
                }
            }
        }

        // throw the exception
        if (rejected) {
            throw ex;
        }
    }

    /**
     * Same checks as checkResponseEnhanced, applied to the original heartbeat's response types.
     */
    private void checkResponse(URI url,RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgentResponse response) throws HeartbeatRejectedException,ServiceRegistrationException {
        assert url != null;
        assert response != null;
        if (!response.get_return().getStatus().equals(RESPONSE_OK)) {
            throw new HeartbeatRejectedException(url,response.get_return().getStatus());
        }

        ServiceRegistrationException ex = new ServiceRegistrationException(url);
        boolean rejected = false;

        // check that all services were registered
        if (response.get_return().getSoapIntegrationService() != null) {
            RegisterIntegrationAgentWebServiceStub.SoapIntegrationDomain[] domains = response.get_return().getSoapIntegrationService().getDomain();
            if (domains != null) {
                for (RegisterIntegrationAgentWebServiceStub.SoapIntegrationDomain domain : domains) {
                    for (RegisterIntegrationAgentWebServiceStub.SoapService service : domain.getServiceList().getService()) {
                        if (!service.getStatus().equals(RESPONSE_OK)) {
                            ex.addService(domain.getName(), service.getName(), service.getStatus());
                            rejected = true;
                        }
                    }
                }
            }
        }

        // throw the exception
        if (rejected) {
            throw ex;
        }
    }

    /**
     * A status other than OK, ignoring case, is logged and leaves the pool untouched. Otherwise
     * every listed service not reporting FAILED is added with its password decrypted. If
     * getAllServices is absent, an empty list is still passed to addServices.
     */
    private void addServices2GlobalPoolEnhanced(RegisterConfigureIntegrationAgentWebServiceStub.RegisterConfigureIntegrationAgentResponse response) throws SymmetricCipherException {
        assert response != null;

        // check heartbeat was not rejected
        String status = response.get_return().getStatus();
        if (!RESPONSE_OK.equalsIgnoreCase(status)) {
            getLogger().error(LogMessages.HEARTBEAT_CHECKING_REJECTED.getLogMessage(status));
            return;
        }

        List<GlobalService> activeServices = new ArrayList<GlobalService>();
        // create list of services to add to the global pool
        if(response.get_return().getAllServices() != null) {
            RegisterConfigureIntegrationAgentWebServiceStub.SoapFullIntegrationService[] soapServices = response.get_return().getAllServices().getService();
            if (soapServices != null) {
                for (RegisterConfigureIntegrationAgentWebServiceStub.SoapFullIntegrationService soapService : soapServices) {
                    if (!soapService.getStatus().equalsIgnoreCase(SERVICE_FAILED)) {
                        // A decryption failure throws before addServices runs, so the pool is not
                        // updated from this response at all.
                        activeServices.add(new GlobalServiceImpl(soapService.getAgentId(),soapService.getDomain(),soapService.getService(),soapService.getUrl(),EncryptionUtils.decrypt(soapService.getPassword())));
                    }
                }
            }
        }

        // update the service pool
        getServicePool().addServices(activeServices);
    }


    /**
     * Same filtering and pool update as the enhanced variant, for the original heartbeat's
     * response types.
     */
    private void addServices2GlobalPool(RegisterIntegrationAgentWebServiceStub.RegisterIntegrationAgentResponse response) throws SymmetricCipherException {
        assert response != null;

        // check heartbeat was not rejected
        String status = response.get_return().getStatus();
        if (!RESPONSE_OK.equalsIgnoreCase(status)) {
            getLogger().error(LogMessages.HEARTBEAT_CHECKING_REJECTED.getLogMessage(status));
            return;
        }

        List<GlobalService> activeServices = new ArrayList<GlobalService>();
        // create list of services to add to the global pool
        if(response.get_return().getAllServices() != null) {
            RegisterIntegrationAgentWebServiceStub.SoapFullIntegrationService[] soapServices = response.get_return().getAllServices().getService();
            if (soapServices != null) {
                for (RegisterIntegrationAgentWebServiceStub.SoapFullIntegrationService soapService : soapServices) {
                    if (!soapService.getStatus().equalsIgnoreCase(SERVICE_FAILED)) {
                        activeServices.add(new GlobalServiceImpl(soapService.getAgentId(),soapService.getDomain(),soapService.getService(),soapService.getUrl(),EncryptionUtils.decrypt(soapService.getPassword())));
                    }
                }
            }
        }

        // update the service pool
        getServicePool().addServices(activeServices);
    }

    private GlobalServicePool getServicePool() {
        // Only an assertion guards this; setServicePool's null check is what keeps it from being
        // null in practice.
        assert servicePool != null;
        return servicePool;
    }

    private MessageExchanger getMessageExchanger() {
        // Throws instead of returning null, so a round that reaches its final step without an
        // exchanger fails there.
        if (messageExchanger == null) throw new UnsetEntityException("messageExchanger");
        return messageExchanger;
    }

    private String getAgentId() {
        return agentId;
    }

    private String getAgentStatus() {
        return agentStatus;
    }

    private URI getBaseUrl() {
        return baseUrl;
    }

    private Map<String,List<ServiceProxy>> getProxyMap() {
        // Non-null from construction onward, because setProxies and the constructor always assign
        // a map.
        assert proxyMap != null;
        return proxyMap;
    }

    private void setProxyMap(Map<String,List<ServiceProxy>> proxyMap) {
        assert proxyMap != null;
        this.proxyMap = proxyMap;
    }

    private long getHeartbeatInterval() {
        // Mirrors setHeartbeatInterval's range check.
        assert heartbeatInterval >= 0;
        return heartbeatInterval;
    }

    private long getHeartbeatTimeout() {
        // Mirrors setHeartbeatTimeout's rule that the timeout is positive.
        assert heartbeatTimeout > 0;
        return heartbeatTimeout;
    }

    private IntervalTimer getHeartbeatTimer() {
        return heartbeatTimer;
    }

    private void setHeartbeatTimer(IntervalTimer timer) {
        this.heartbeatTimer = timer;
    }

    private ConcurrentHashMap<URI,Stats> getPrimaryStatsMap() {
        assert primaryStatsMap != null;
        return primaryStatsMap;
    }

    private void setPrimaryStatsMap(ConcurrentHashMap<URI,Stats> primaryStatsMap) {
        assert primaryStatsMap != null;
        this.primaryStatsMap = primaryStatsMap;
    }

    private ConcurrentHashMap<URI,Stats> getSecondaryStatsMap() {
        assert secondaryStatsMap != null;
        return secondaryStatsMap;
    }

    private void setSecondaryStatsMap(ConcurrentHashMap<URI,Stats> secondaryStatsMap) {
        assert secondaryStatsMap != null;
        this.secondaryStatsMap = secondaryStatsMap;
    }
    
    private int getPrimaryRetryAttempts() {
        return primaryRetryAttempts;
    }

    private long getRecoveryInterval() {
        return recoveryInterval;
    }

    private String getAccessPassword() {
        return accessPassword;
    }

    private boolean getAllowsDirectESR() {
        return allowsDirectESR;
    }

    private int getFailedPrimaryAttempts() {
        return failedPrimaryAttempts;
    }

    private void setFailedPrimaryAttempts(int failedPrimaryAttempts) {
        this.failedPrimaryAttempts = failedPrimaryAttempts;
    }

    private long getBeginSecondaryMillis() {
        return beginSecondaryMillis;
    }

    private void setBeginSecondaryMillis(long beginSecondaryMillis) {
        this.beginSecondaryMillis = beginSecondaryMillis;
    }

    private PingState getPingState() {
        return pingState;
    }

    private void setPingState(PingState currentPingState) {
        this.pingState = currentPingState;
    }

    /**
     * The attempt time is updated on every call, but the change time only when the status differs.
     * Example: ACCEPTED at t1 and again at t2 leaves lastAttemptTimestamp t2 and
     * lastChangeTimestamp t1. Locking on the Stats pairs with the snapshot reads in
     * getHeartbeatStats.
     */
    private void setHeartbeatStatus(Stats stats,Date timestamp,Status newStatus) {
        assert stats != null;
        assert timestamp != null;
        synchronized (stats) {
            stats.lastAttemptTimestamp = timestamp;
            if (stats.status != newStatus) {
                stats.status = newStatus;
                stats.lastChangeTimestamp = timestamp;
            }
        }
    }

    /**
     * On a transition into PRIMARY_CONNECTED, the health monitor is told about the first snapshot
     * showing CONNECTED. The method then returns early, leaving failedPrimaryAttempts unchanged.
     * The count is reset only when the status was already PRIMARY_CONNECTED or no snapshot showed
     * CONNECTED.
     */
    private void setPrimaryServerConnected(List<HeartbeatStats> stats,Date timestamp,Exception ex) {
        Status previousStatus = getCurrentStatus();
        setCurrentStatus(Status.PRIMARY_CONNECTED);
        if (previousStatus != Status.PRIMARY_CONNECTED) {
            for (HeartbeatStats heartbeatStats :stats) {
                if (heartbeatStats.getStatus() == HeartbeatStats.Status.CONNECTED) {
                    getHealthMonitor().primaryServerHeartbeatConnected(heartbeatStats.getUrl(),timestamp,ex);
                    return;
                }
            }
        }
        setFailedPrimaryAttempts(0);
    }

    /**
     * Same transition rule for the secondary group, with the recovery interval included in the
     * notification; the failure count is not touched here.
     */
    private void setSecondaryServerConnected(List<HeartbeatStats> stats, Date timestamp, Exception ex) {
        Status previousStatus = getCurrentStatus();
        setCurrentStatus(Status.SECONDARY_CONNECTED);
        if (previousStatus != Status.SECONDARY_CONNECTED) {
            for ( HeartbeatStats heartbeatStats : stats) {
                if (heartbeatStats.getStatus() == HeartbeatStats.Status.CONNECTED) {
                    getHealthMonitor().secondaryServerHeartbeatConnected(heartbeatStats.getUrl(),timestamp,getRecoveryInterval(),ex);
                    return;
                }
            }
        }
    }
    
    /**
     * Notifies the health monitor only when moving into PRIMARY_ACCEPTED from another known
     * status. UNKNOWN is excluded, so the first acceptance after construction is silent. It also
     * clears the primary failure count and marks the server PRIMARY_ACCEPTED.
     */
    private void setPrimaryServerAccepted(Stats stats,Date timestamp) {
        assert stats != null;
        if (getCurrentStatus() != Status.PRIMARY_ACCEPTED && getCurrentStatus() != Status.UNKNOWN) {
            getHealthMonitor().primaryServerHeartbeatAccepted(stats.url,timestamp);
        }
        setHeartbeatStatus(stats,timestamp,Status.PRIMARY_ACCEPTED);
        getLogger().info(LogMessages.HEARTBEAT_PRIMARY_SUCCESS.getLogMessage(stats.url));
        setFailedPrimaryAttempts(0);
        setCurrentStatus(Status.PRIMARY_ACCEPTED);
    }

    /**
     * Unlike the primary case, any change into SECONDARY_ACCEPTED is reported, including from
     * UNKNOWN, together with the recovery interval.
     */
    private void setSecondaryServerAccepted(Stats stats,Date timestamp) {
        assert stats != null;
        getLogger().info(LogMessages.HEARTBEAT_SECONDARY_SUCCESS.getLogMessage(stats.url));
        if (getCurrentStatus() != Status.SECONDARY_ACCEPTED) {
            getHealthMonitor().secondaryServerHeartbeatAccepted(stats.url,timestamp,getRecoveryInterval());
        }
        setHeartbeatStatus(stats,timestamp,Status.SECONDARY_ACCEPTED);
        setCurrentStatus(Status.SECONDARY_ACCEPTED);
    }

    /**
     * Warns on every failed secondary round but notifies the health monitor only on the transition
     * into FAILED, so repeated failures produce one notification.
     */
    private void setHeartbeatFailed(Date timestamp) {
        getLogger().warn(LogMessages.HEARTBEAT_SECONDARY_FAILURE_NOT_RECOVERING.getLogMessage(getRecoveryInterval()));
        if (getCurrentStatus() != Status.FAILED) {
            getHealthMonitor().serverHeartbeatFailed(timestamp);
        }
        setCurrentStatus(Status.FAILED);
    }

    /**
     * Logs at debug level only when the value actually changes, so an unchanged status produces no
     * log line.
     */
    private void setCurrentStatus(Status newStatus) {
        if ( currentStatus != newStatus ) {
            getLogger().debug(LogMessages.HEARTBEAT_UPDATE_CURRENT_STATUS.getLogMessage(currentStatus,newStatus));
            currentStatus = newStatus;
        }
    } 

    private Status getCurrentStatus() {
        return currentStatus;
    }

    private void setWsStub(RegisterIntegrationAgentWebServiceStub wsStub) {
        assert wsStub != null;
        this.wsStub = wsStub;
    }

    private RegisterConfigureIntegrationAgentWebServiceStub getWsStubEnhanced() {
        assert wsStubEnhanced != null;
        return wsStubEnhanced;
    }

    private void setWsStubEnhanced(RegisterConfigureIntegrationAgentWebServiceStub wsStub) {
        assert wsStub != null;
        this.wsStubEnhanced = wsStub;
    }

    private RegisterIntegrationAgentWebServiceStub getWsStub() {
        assert wsStub != null;
        return wsStub;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * Null is accepted and means no HTTP proxy is configured on the stubs.
     */
    public void setProxyConfig(ProxyConfig config) {
        proxyConfig = config;
    }
    
    public ConfigurationManager getConfiguration() {
        return configuration;
    }

    /**
     * No null check here; a null configuration makes the next heartbeat fail when sendHeartbeat
     * reads it.
     */
    public void setConfiguration(ConfigurationManager value) {
        configuration = value;
    }
}
