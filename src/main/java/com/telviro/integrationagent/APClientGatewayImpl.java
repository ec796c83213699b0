/*
 * Routes client submissions to a target service: a raw XML message or a token list turned into a
 * message by the service's data map is tagged with its source, has constants applied and its
 * apia_password token removed, and is then sent. When automatic recovery is on and any recovery
 * file holds data, new submissions are appended to the active recovery file and rejected, so they
 * are replayed after the lines already recorded. A timer replays the numbered inactive files, then
 * a leftover renamed file, then the active file after renaming it. File appends and renames run
 * under an in-process monitor plus an OS file lock. Setters must come first, then initialize,
 * start and finally stop.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.apxml.APXMLToken;
import com.telviro.integrationagent.exceptions.APClientDataMapException;
import com.telviro.integrationagent.exceptions.APClientMessageException;
import com.telviro.integrationagent.exceptions.APClientRecoveryInProcessException;
import com.telviro.integrationagent.exceptions.ComponentNotFoundException;
import com.telviro.integrationagent.exceptions.DirNotFoundException;
import com.telviro.integrationagent.exceptions.EndpointConnectionException;
import com.telviro.integrationagent.exceptions.MultipleServicesInDomainException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.services.ServiceProxy;
import com.telviro.integrationagent.services.ServiceUtils;
import com.telviro.integrationagent.timer.IntervalTimer;
import com.telviro.integrationagent.timer.ResilientTimerImpl;
import com.telviro.integrationagent.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.mule.umo.UMOException;
import org.mule.umo.endpoint.UMOEndpoint;

public class APClientGatewayImpl
    extends GatewayImpl
    implements APClientGateway {
    
    // *****************************************************************************************************************
    // Nested Classes
    // *****************************************************************************************************************
    
    static abstract class AbstractSubmission {
        
        /**
         * The data string travels into the exception raised when the submission fails or is
         * deferred.
         */
        protected AbstractSubmission(String data, String remoteAddress) {
            this.data = data;
            this.remoteAddress = remoteAddress;
        }
        
        String data;
        /**
         * The value "RECOVERY" marks a replayed submission, which skips the recovery-in-process
         * check.
         */
        String remoteAddress;
        
        /**
         * Produces the single line written to the active recovery file; recover(String) tells the
         * two kinds apart by whether the line starts with '<'.
         */
        public abstract String toRecoveryLine();
    }
    
    /**
     * The recovery line is the raw message text. Replay reads the file line by line, so the
     * message comes back as one submission only if it holds no line break.
     */
    public static class MessageSubmission
        extends AbstractSubmission {
        
        public MessageSubmission(String data, String message, String remoteAddress) {
            super(data, remoteAddress);
            this.message = message;
        }
        
        String message;
        
        @Override
        public String toRecoveryLine() {
            return message;
        }
        
        public String getMessage() {
            return message;
        }
    }
    
    /**
     * tokens[0] names the target service and the whole array is handed to that service's data map.
     */
    public static class DataMapSubmission
        extends AbstractSubmission {
        
        public DataMapSubmission(
            String data, String transactionId, String apiaPassword, String[] tokens, String remoteAddress) {
            super(data, remoteAddress);
            this.transactionId = transactionId;
            this.apiaPassword = apiaPassword;
            this.tokens = tokens;
        }
        
        String transactionId;
        /**
         * toRecoveryLine does not write this value, so replayed submissions carry null here.
         */
        String apiaPassword;
        String[] tokens;
        
        @Override
        public String toRecoveryLine() {
            StringBuilder buf = new StringBuilder();
            buf.append(transactionId);
            for (String token : tokens) {
                buf.append(' ');
                buf.append('"');
                buf.append(token);
                buf.append('"');
            }
            return buf.toString();
        }
        
        public String getApiaPassword() {
            return apiaPassword;
        }
    }
    
    // *****************************************************************************************************************
    // Static Intialization
    // *****************************************************************************************************************
    
    private static String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Written between the lines of the runtime XML file.
     */
    private static String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * The prefix and postfix wrap the port number, so port 8080 yields <http port="8080"/> inside
     * the telviro-agent-runtime element.
     */
    private static String APCLIENT_XML_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + LINE_SEPARATOR
                                                + "<telviro-agent-runtime version=\"1.0\">" + LINE_SEPARATOR
                                                + "  <!--This file is dynamically created - DO NOT MODIFY OR DELETE-->"
                                                + LINE_SEPARATOR + "  <http port=\"";
    
    private static String APCLIENT_XML_POSTFIX = "\"/>" + LINE_SEPARATOR + "</telviro-agent-runtime>"
                                                 + LINE_SEPARATOR;
    
    /**
     * These three parts form the relative path bin/etc/.runtime.xml, which resolves against the
     * process working directory.
     */
    private static final String DEFAULT_APCLIENT_PATH = "bin";
    private static final String DEFAULT_APCLIENT_RUNTIME_PATH = "etc";
    private static final String DEFAULT_APCLIENT_RUNTIME_FILE = ".runtime.xml";
    
    // You can pass optional configuration to the HttpEndpoint by passing in parameters to the URL string
    private final static String URL_SUFFIX =
        "?transformers=HttpToAPXMLMessage&responseTransformers=UMOMessageToAPXMLMessage";
    
    /**
     * Both values are given to the timer in seconds; the setters require the interval to be at
     * least zero and the timeout above zero.
     */
    private static final long DEFAULT_RECOVERY_INTERVAL = 10;   // seconds
    private static final long DEFAULT_RECOVERY_TIMEOUT = 600;   // seconds
    
    /**
     * Also the prefix of inactive files named APClient.log.<number>. The renamed file
     * APClient.log.active shares the prefix but is excluded, because "active" does not parse as an
     * integer.
     */
    private static final String ACTIVE_RECOVERY_FILE_NAME = "APClient.log";
    private static final String RENAMED_ACTIVE_RECOVERY_FILE_NAME = "APClient.log.active";
    
    /**
     * Serves both as the remote address of replayed submissions and as the source text when a
     * submission has no remote address.
     */
    private static final String REMOTE_ADDR_RECOVERY = "RECOVERY";
    /**
     * Names the timer and identifies this task in health monitor reports.
     */
    private static final String RECOVERY_TIMER_NAME = "APClientGateway-Recovery";
    
    // *****************************************************************************************************************
    // Fields
    // *****************************************************************************************************************
    
    private ServicesManager servicesManager;
    private long recoveryInterval = DEFAULT_RECOVERY_INTERVAL;
    private long recoveryTimeout = DEFAULT_RECOVERY_TIMEOUT;
    /**
     * Non-null only between start and stop; start uses the null check to avoid creating a second
     * timer.
     */
    private IntervalTimer recoveryTimer;
    /**
     * When false, initialize leaves the recovery file fields unset and submissions never consult
     * the recovery files.
     */
    private boolean automaticRecovery = false;
    private File recoveryLockFile;
    // Held around the lock of recoveryLockFile: a second lock on it within this process would fail.
    private final Object recoveryLockMonitor = new Object();
    private File recoveryFileDir;
    /**
     * Used for both writing and reading recovery lines, so both sides decode with the same
     * charset.
     */
    private Charset recoveryFileCharset = Charset.defaultCharset();
    /**
     * activeRecoveryFile and renamedActiveRecoveryFile are derived from recoveryFileDir in
     * initialize and stay null when automatic recovery is off.
     */
    private File activeRecoveryFile;
    private File renamedActiveRecoveryFile;
    
    // *****************************************************************************************************************
    // Setters
    // *****************************************************************************************************************
    
    public void setServicesManager(ServicesManager servicesManager) {
        if (servicesManager == null) {
            throw new NullArgumentException("servicesManager");
        }
        this.servicesManager = servicesManager;
    }
    
    public void setAutomaticRecovery(boolean automaticRecovery) {
        this.automaticRecovery = automaticRecovery;
    }
    
    public void setRecoveryInterval(long interval) {
        // An interval of zero is accepted; getRecoveryInterval asserts the same range.
        if (interval < 0) {
            throw new IllegalArgumentException(LogMessages.APCLIENT_GATEWAY_INVALID_INTERVAL.getLogMessage(interval));
        }
        this.recoveryInterval = interval;
    }
    
    public void setRecoveryTimeout(long timeout) {
        // Zero is rejected here, unlike the interval; getRecoveryTimeout asserts the same range.
        if (timeout <= 0) {
            throw new IllegalArgumentException(LogMessages.APCLIENT_GATEWAY_INVALID_TIMEOUT.getLogMessage(timeout));
        }
        this.recoveryTimeout = timeout;
    }
    
    public void setRecoveryFileDir(File recoveryFileDir) throws DirNotFoundException {
        if (recoveryFileDir == null) {
            throw new NullArgumentException("recoveryFileDir");
        }
        this.recoveryFileDir = recoveryFileDir;
    }
    
    public void setRecoveryLockFile(File recoveryLockFile) {
        if (recoveryLockFile == null) {
            throw new NullArgumentException("recoveryLockFile");
        }
        this.recoveryLockFile = recoveryLockFile;
    }
    
    public void setRecoveryFileCharset(String recoveryFileCharset) {
        if (recoveryFileCharset == null) {
            throw new NullArgumentException("recoveryFileCharset");
        }
        // Charset.forName throws for a name that is malformed or not supported by the runtime, so
        // a bad setting fails at configuration time.
        this.recoveryFileCharset = Charset.forName(recoveryFileCharset);
    }
    
    // *****************************************************************************************************************
    // Lifecycle
    // *****************************************************************************************************************
    
    public void initialize() throws DirNotFoundException {
        // Must run before start or any submission when automatic recovery is on, since the file
        // getters assert fields that are set only here.
        if (automaticRecovery) {
            if ( !recoveryFileDir.exists() || !recoveryFileDir.isDirectory()) {
                throw new DirNotFoundException(recoveryFileDir.getAbsolutePath());
            }
            activeRecoveryFile = new File(recoveryFileDir, ACTIVE_RECOVERY_FILE_NAME);
            renamedActiveRecoveryFile = new File(recoveryFileDir, RENAMED_ACTIVE_RECOVERY_FILE_NAME);
        }
    }
    
    @Override
    public synchronized void start() {
        // Synchronized together with stop; the null check means repeated start calls leave exactly
        // one running timer.
        if (isAutomaticRecovery() && (getRecoveryTimer() == null)) {
            Runnable performRecovery = new Runnable() {
                
                @Override
                public void run() {
                    performRecovery();
                }
            };
            Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
                
                @Override
                public void uncaughtException(Thread t, Throwable ex) {
                    // A fatal timer error is reported as failure of the whole agent; any other
                    // throwable is reported as failure of this periodic task.
                    if (ex instanceof ResilientTimerImpl.FatalError) {
                        getHealthMonitor().agentFailed(ex);
                    }
                    else {
                        getHealthMonitor().periodicTaskFailed(RECOVERY_TIMER_NAME, ex);
                    }
                }
            };
            // Runs performRecovery every recoveryInterval seconds, with recoveryTimeout seconds
            // passed as the timeout, both in TimeUnit.SECONDS.
            setRecoveryTimer(
                new ResilientTimerImpl(
                    RECOVERY_TIMER_NAME, performRecovery, getRecoveryInterval(), getRecoveryTimeout(),
                    TimeUnit.SECONDS, exceptionHandler));
            getRecoveryTimer().start();
        }
    }
    
    @Override
    public synchronized void stop()
        throws InterruptedException {
        if (getRecoveryTimer() != null) {
            // Waits for a running recovery pass to finish before clearing the field, so a later
            // start can create a fresh timer.
            getRecoveryTimer().shutdown();
            getRecoveryTimer().awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            setRecoveryTimer(null);
        }
        // Endpoint removal errors are logged rather than thrown, so stop still returns normally
        // after the timer is gone.
        try {
            removeEndpoint();
        }
        catch (Exception ex) {
            this.getLogger().error(LogMessages.APCLIENT_GATEWAY_FAILED_ENDPOINT_REMOVAL.getLogMessage(ex.getMessage()));
        }
    }
    
    // *****************************************************************************************************************
    // Implementation Methods - APClientGateway
    // *****************************************************************************************************************
    
    public APXMLMessage submit(MessageSubmission submission) throws Exception {
        if (submission == null) {
            throw new NullArgumentException("submission");
        }
        // Called outside the try block, so a deferred submission surfaces as
        // APClientRecoveryInProcessException instead of being wrapped in APClientMessageException.
        handleRecoveryInProcess(submission);
        try {
            getLogger().debug(LogMessages.APCLIENT_GATEWAY_MESSAGE_SUBMISSION_BEGIN.getLogMessage(
                submission.message, submission.remoteAddress));
            
            APXMLMessage apxml = new APXMLMessageImpl(submission.message);
            
            // The target service is chosen from the message's own agent_client_id value.
            ServiceProxy proxy = getTargetedService(apxml.getValue("agent_client_id"));
            
            submit(submission, apxml, proxy);
            
            getLogger().debug(LogMessages.APCLIENT_GATEWAY_SUBMISSION_SUCCESS.getLogMessage());
            return apxml;
        }
        catch (Exception ex) {
            // Any parse, lookup or send failure is wrapped together with the original submission
            // data.
            throw new APClientMessageException(ex, submission.data);
        }
    }
    
    public APXMLMessage submit(DataMapSubmission submission) throws Exception {
        if (submission == null) {
            throw new NullArgumentException("submission");
        }
        handleRecoveryInProcess(submission);
        try {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(LogMessages.APCLIENT_GATEWAY_DATAMAP_SUBMISSION_BEGIN.getLogMessage(
                    Arrays.toString(submission.tokens), submission.remoteAddress));
            }
            
            // An empty token array fails here with an index exception, which the catch below wraps
            // in APClientDataMapException.
            ServiceProxy proxy = getTargetedService(submission.tokens[0]);
            getLogger().debug(LogMessages.APCLIENT_GATEWAY_APPLYING_DATAMAP.getLogMessage(proxy.getDomain(),
                proxy.getName()));
            
            // The service's data map builds the message from the tokens.
            APXMLMessage apxml = proxy.applyDataMap(submission.tokens);
            if (submission.transactionId != null) {
                getLogger().debug(LogMessages.APCLIENT_GATEWAY_TRANSACTION_ID.getLogMessage(submission.transactionId));
                // A transaction id that is not a decimal int throws NumberFormatException, which
                // is wrapped like every other failure in this block.
                apxml.setTransactionId(Integer.parseInt(submission.transactionId));
            }
            
            submit(submission, apxml, proxy);
            
            getLogger().debug(LogMessages.APCLIENT_GATEWAY_SUBMISSION_SUCCESS.getLogMessage());
            return apxml;
        }
        catch (Exception ex) {
            throw new APClientDataMapException(ex, submission.data);
        }
    }
    
    /**
     * Replayed submissions, and every submission when automatic recovery is off, pass straight
     * through. Otherwise, if any recovery file holds data, the submission is recorded as a line in
     * the active recovery file and rejected. Example: the active file holds one line, so a new
     * message is appended after it and the caller gets an exception, and a later pass replays both
     * lines in that order.
     */
    private void handleRecoveryInProcess(AbstractSubmission submission)
        throws APClientRecoveryInProcessException, Exception {
        assert submission != null;
        if (REMOTE_ADDR_RECOVERY.equals(submission.remoteAddress) || !isAutomaticRecovery()) {
            return;
        }
        if (isRecoveryNeeded()) {
            appendToActiveRecoveryFile(submission.toRecoveryLine());
            throw new APClientRecoveryInProcessException(new IllegalStateException(
                LogMessages.APCLIENT_GATEWAY_RECOVERY_IN_PROCESS.getLogMessage()), submission.data);
        }
    }
    
    private void submit(AbstractSubmission submission, APXMLMessage apxml, ServiceProxy proxy)
        throws Exception {
        String source =
            "apclient: " + ( (submission.remoteAddress != null) ? submission.remoteAddress : REMOTE_ADDR_RECOVERY);
        getLogger().debug(LogMessages.APCLIENT_GATEWAY_SETTING_SOURCE.getLogMessage(source));
        apxml.setToken("apia_source", source, APXMLToken.Type.STRING);
        
        getLogger().debug(LogMessages.APCLIENT_GATEWAY_APPLYING_CONSTANTS.getLogMessage());
        proxy.applyConstants(apxml);
        
        // Runs after applyConstants, so any apia_password token present at this point, including
        // one added by the constants, is removed before sending.
        if (apxml.hasToken("apia_password")) {
            apxml.removeToken("apia_password");
        }
        
        // The guard avoids building the argument array, and formatting the whole message, when
        // debug logging is off.
        if (getLogger().isDebugEnabled()) {
            Object[] args = { proxy.getDomain(), proxy.getName(), apxml };
            getLogger().debug(LogMessages.APCLIENT_GATEWAY_SENDING.getLogMessage(args));
        }
        
        proxy.sendToService(apxml);
    }
    
    /**
     * Each pass replays in oldest-first order: numbered inactive files, a renamed file left by an
     * earlier pass, then the current active file. New appends during the pass land in a fresh
     * active file and wait for the next pass.
     */
    private void performRecovery() {
        getLogger().debug(LogMessages.APCLIENT_GATEWAY_RECOVERY_BEGIN.getLogMessage(
            getRecoveryFileDir().getAbsolutePath()));
        try {
            // inactive recovery files - these should be recovered
            for (File file : getInactiveRecoveryFiles()) {
                recover(file);
            }
            
            // a renamed active recovery file - if one exists, then we failed to recover it in a previous recovery
            // attempt
            if (getRenamedActiveRecoveryFile().exists()) {
                recover(getRenamedActiveRecoveryFile());
            }
            
            // active recovery file - if one exists, it needs to be renamed, then recovered
            renameActiveRecoveryFile();
            if (getRenamedActiveRecoveryFile().exists()) {
                recover(getRenamedActiveRecoveryFile());
            }
            
            getLogger()
                .debug(LogMessages.APCLIENT_GATEWAY_RECOVERY_SUCCESS.getLogMessage(getRecoveryInterval()));
        }
        catch (Exception ex) {
            getLogger().error(LogMessages.APCLIENT_GATEWAY_RECOVERY_FAILURE.getLogMessage(getRecoveryInterval()), ex);
        }
    }
    
    /**
     * Writes the HTTP port into the runtime XML file at the fixed relative path. Open and write
     * failures are only logged, so endpoint setup continues; a missing bin/etc directory shows up
     * as a logged FileNotFoundException.
     */
    @Override
    protected void populateUrl(URI url) {
        // Write runtime file for certain aPClient libraries

        String fileContent = this.getXMLString(url.getPort());
        String filePath = this.getRunTimeFilePath();
        File file = new File(filePath);
        try (FileOutputStream ostream = new FileOutputStream(file)) {
            // String.getBytes uses the platform default charset.
            ostream.write(fileContent.getBytes());
            ostream.flush();
        }
        catch (FileNotFoundException ex) {
            this.getLogger().error(LogMessages.APCLIENT_GATEWAY_FAILED_OPEN_FILE.getLogMessage(filePath, ex.getMessage()));
        }
        catch (IOException ex) {
            this.getLogger().error(LogMessages.APCLIENT_GATEWAY_FAILED_WRITE_FILE.getLogMessage(filePath, ex.getMessage()));
        }
    }
    
    /**
     * Appends the transformer query string to the URL text before the superclass builds the
     * endpoint. The synchronous flag makes the endpoint return the response to the caller.
     */
    @Override
    protected UMOEndpoint createEndpoint(URI url)
        throws ComponentNotFoundException, UMOException, URISyntaxException, EndpointConnectionException {
        // You can pass optional configuration to the HttpEndpoint by passing in parameters to the url string
        UMOEndpoint endpoint = super.createEndpoint(new URI(url.toString() + URL_SUFFIX));

        //For synchronous request/response data to be returned to the client
        endpoint.setSynchronous(true);

        return endpoint;
    }
    
    /**
     * File.length returns 0 for a file that does not exist, so missing active or renamed files
     * count as empty here.
     */
    private boolean isRecoveryNeeded() {
        return isAutomaticRecovery() && ( (getActiveRecoveryFile().length() > 0)
                                          || (getRenamedActiveRecoveryFile().length() > 0) || !getInactiveRecoveryFiles()
            .isEmpty());
    }
    
    /**
     * The lock keeps this append from interleaving with the rename in renameActiveRecoveryFile or
     * with appends by another process locking the same file.
     */
    private void appendToActiveRecoveryFile(final String line)
        throws Exception {
        
        withRecoveryLock(new Callable<Object>() {
            
            @Override
            public Object call()
                throws Exception {
                File activeRecoveryFile = getActiveRecoveryFile();
                // Creates the active file if it is absent, and does nothing if it already exists.
                activeRecoveryFile.createNewFile();
                
                FileOutputStream fos = null;
                OutputStreamWriter isw = null;
                BufferedWriter buf = null;
                try {
                    // Opened in append mode so earlier deferred lines are kept.
                    fos = new FileOutputStream(activeRecoveryFile, true);
                    isw = new OutputStreamWriter(fos, getRecoveryFileCharset());
                    buf = new BufferedWriter(isw);
                    buf.write(line);
                    // Writes the platform line separator; BufferedReader.readLine on replay
                    // accepts \n, \r or \r\n as a line end.
                    buf.newLine();
                }
                finally {
                    if (buf != null) {
                        buf.close();
                    }
                    if (isw != null) {
                        isw.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
                return null;
            }
        });
    }
    
    /**
     * Renames only when the active file holds data, so an empty or missing active file leaves no
     * renamed file for this pass.
     */
    private void renameActiveRecoveryFile()
        throws Exception {
        
        withRecoveryLock(new Callable<Object>() {
            
            @Override
            public Object call()
                throws Exception {
                File activeRecoveryFile = getActiveRecoveryFile();
                if (activeRecoveryFile.length() > 0) {
                    activeRecoveryFile.renameTo(renamedActiveRecoveryFile);
                }
                return null;
            }
        });
    }
    
    /**
     * Replays each line as its own submission. A line that fails is logged and skipped, and the
     * file is deleted once fully read even if some lines failed. A read or open error propagates
     * before the delete, so the whole file is replayed again on a later pass.
     */
    private void recover(File file)
        throws FileNotFoundException, IOException {
        assert file != null;
        
        getLogger().debug(LogMessages.APCLIENT_GATEWAY_RECOVER_FILE.getLogMessage(file.getAbsolutePath()));
        
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader buf = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, getRecoveryFileCharset());
            buf = new BufferedReader(isr);
            String line;
            for (line = buf.readLine(); line != null; line = buf.readLine()) {
                try {
                    recover(line);
                }
                catch (Exception ex) {
                    getLogger().error(
                        LogMessages.APCLIENT_GATEWAY_RECOVERY_SUBMISSION_FAILURE.getLogMessage(line), ex);
                }
            }
        }
        finally {
            if (buf != null) {
                buf.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
        file.delete();
    }
    
    /**
     * An empty line throws at charAt(0); the loop in recover(File) catches and logs it like any
     * other failing line.
     */
    private void recover(String line)
        throws Exception {
        // XML messages always begin with '<' char
        if (line.charAt(0) == '<') {
            recoverMessage(line);
        }
        else {
            recoverDataMap(line);
        }
    }
    
    private void recoverMessage(String message)
        throws Exception {
        // The message serves as both the exception data and the text to parse; the RECOVERY
        // address lets it bypass the recovery check.
        submit(new MessageSubmission(message, message, REMOTE_ADDR_RECOVERY));
    }
    
    private void recoverDataMap(String line)
        throws Exception {
        // token format - <txnId> "<token>" "<token>" ...
        // split on quotes
        String[] rawTokens = line.split("\"", -1);
        
        // A line with no quote character splits into one part and is rejected.
        if (rawTokens.length < 2) {
            throw new IllegalArgumentException(
                LogMessages.APCLIENT_GATEWAY_RECOVERY_TOO_FEW_TOKENS.getLogMessage(line));
        }
        
        // rawTokens[0] has txn id
        String transactionId = rawTokens[0].trim();
        
        // tokens[] to fill; tokens[0] identifies the target service
        String[] tokens = new String[(rawTokens.length - 1) / 2];
        
        // The odd indexed raw tokens are desired - they will contain the contents of the quotes
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = rawTokens[2 * i + 1];
        }
        
        // The password is null because recovery lines do not carry it.
        submit(new DataMapSubmission(line, transactionId, null, tokens, REMOTE_ADDR_RECOVERY));
    }
    
    private File getActiveRecoveryFile() {
        // Set only by initialize with automatic recovery on.
        assert activeRecoveryFile != null;
        return activeRecoveryFile;
    }
    
    private File getRenamedActiveRecoveryFile() {
        assert renamedActiveRecoveryFile != null;
        return renamedActiveRecoveryFile;
    }
    
    /**
     * Returns the files APClient.log.<integer> in the recovery directory, in ascending numeric
     * order.
     */
    private List<File> getInactiveRecoveryFiles() {
        List<File> files = new ArrayList<File>();
        Collections.addAll(
            files, getRecoveryFileDir().listFiles(new FilenameFilter() {
                
                @Override
                public boolean accept(File dir, String name) {
                    // Example: "APClient.log.3" is accepted. "APClient.log" itself has no
                    // character after the prefix, so substring throws and the name is rejected.
                    // "APClient.log.active" fails parseInt and is rejected.
                    if (name.startsWith(ACTIVE_RECOVERY_FILE_NAME)) {
                        try {
                            Integer.parseInt(name.substring(ACTIVE_RECOVERY_FILE_NAME.length() + 1));
                            return true;
                        }
                        catch (Exception e) {
                            return false;
                        }
                    }
                    return false;
                }
            }));
        // Numeric, not lexical, comparison; the filter above guarantees every suffix parses.
        Collections.sort(files, new Comparator<File>() {
            
            @Override
            public int compare(File lhs, File rhs) {
                int lhsSuffix = Integer.parseInt(lhs.getName().substring(ACTIVE_RECOVERY_FILE_NAME.length() + 1));
                int rhsSuffix = Integer.parseInt(rhs.getName().substring(ACTIVE_RECOVERY_FILE_NAME.length() + 1));
                if (lhsSuffix < rhsSuffix) {
                    return -1;
                }
                if (lhsSuffix > rhsSuffix) {
                    return 1;
                }
                return 0;
            }
        });
        return files;
    }
    
    // *****************************************************************************************************************
    // Private Methods
    // *****************************************************************************************************************
    
    private ServicesManager getServicesManager() {
        // Throws if the setter was never called, so a lookup cannot proceed without a services
        // manager.
        if (servicesManager == null) {
            throw new UnsetEntityException("servicesManager");
        }
        return servicesManager;
    }
    
    private String getXMLString(int port) {
        return APCLIENT_XML_PREFIX + port + APCLIENT_XML_POSTFIX;
    }
    
    private String getRunTimeFilePath() {
        // FILE_SEPARATOR may not have been initialized
        if (FILE_SEPARATOR == null) {
            FILE_SEPARATOR = "/";
        }
        
        // With '/' as separator this yields bin/etc/.runtime.xml.
        return (DEFAULT_APCLIENT_PATH + FILE_SEPARATOR + DEFAULT_APCLIENT_RUNTIME_PATH + FILE_SEPARATOR + DEFAULT_APCLIENT_RUNTIME_FILE);
    }
    
    private long getRecoveryInterval() {
        assert recoveryInterval >= 0;
        return recoveryInterval;
    }
    
    private long getRecoveryTimeout() {
        assert recoveryTimeout > 0;
        return recoveryTimeout;
    }
    
    private void setRecoveryTimer(IntervalTimer timer) {
        this.recoveryTimer = timer;
    }
    
    private IntervalTimer getRecoveryTimer() {
        return this.recoveryTimer;
    }
    
    private boolean isAutomaticRecovery() {
        return automaticRecovery;
    }
    
    private File getRecoveryFileDir() {
        if (recoveryFileDir == null) {
            throw new UnsetEntityException("recoveryFileDir");
        }
        return recoveryFileDir;
    }
    
    private File getRecoveryLockFile() {
        if (recoveryLockFile == null) {
            throw new UnsetEntityException("recoveryLockFile");
        }
        return recoveryLockFile;
    }
    
    private Charset getRecoveryFileCharset() {
        assert recoveryFileCharset != null;
        return recoveryFileCharset;
    }
    
    private ServiceProxy getTargetedService(String agent_client_id)
        throws ServiceNotFoundException, MultipleServicesInDomainException {
        // When ServiceUtils.isId accepts the normalized value, it is split into domain and name
        // for the lookup. Otherwise the value alone goes to the single-argument lookup, which
        // declares exceptions for a missing service and for several services in a domain.
        agent_client_id = StringUtils.normalize(agent_client_id);
        getLogger().debug(LogMessages.APCLIENT_GATEWAY_RESOLVING_TARGET.getLogMessage(agent_client_id));
        
        ServiceProxy proxy = null;
        if (ServiceUtils.isId(agent_client_id)) {
            proxy = getServicesManager().getProxy(
                ServiceUtils.getDomainFromId(agent_client_id), ServiceUtils.getNameFromId(agent_client_id));
        }
        else {
            proxy = getServicesManager().getProxy(agent_client_id);
        }
        
        Object[] args = { agent_client_id, proxy.getDomain(), proxy.getName() };
        getLogger().debug(LogMessages.APCLIENT_GATEWAY_RESOLVED_TARGET.getLogMessage(args));
        
        return proxy;
    }
    
    /**
     * Runs the callback while holding an exclusive OS file lock on the lock file. This coordinates
     * recovery file access with any other process that locks the same file; the monitor does the
     * same for the threads of this process.
     */
    private <T> T withRecoveryLock(Callable<T> callback)
        throws IOException, Exception {
        synchronized (recoveryLockMonitor) {
            // Ensures the lock file exists; its content is never used, and opening the stream
            // below truncates it.
            getRecoveryLockFile().createNewFile();
            FileOutputStream fos = null;
            FileChannel channel = null;
            FileLock lock = null;
            try {
                fos = new FileOutputStream(getRecoveryLockFile());
                channel = fos.getChannel();
            
                getLogger().debug(
                    LogMessages.APCLIENT_GATEWAY_RECOVER_LOCK_ACQUIRING.getLogMessage(getRecoveryLockFile()
                        .getAbsolutePath()));
            
                // Blocks until this process holds an exclusive lock on the whole file.
                lock = channel.lock();
            
                getLogger().debug(
                    LogMessages.APCLIENT_GATEWAY_RECOVER_LOCK_ACQUIRED.getLogMessage(getRecoveryLockFile()
                        .getAbsolutePath()));
            
                // The callback runs only while the lock is held; its result or exception passes
                // straight to the caller after the finally block.
                return callback.call();
            }
            finally {
                if (lock != null) {
                    getLogger().debug(
                        LogMessages.APCLIENT_GATEWAY_RECOVER_LOCK_RELEASING.getLogMessage(getRecoveryLockFile()
                            .getAbsolutePath()));
                
                    // Released before the channel and stream are closed, and only if it was
                    // acquired.
                    lock.release();
                
                    getLogger().debug(
                        LogMessages.APCLIENT_GATEWAY_RECOVER_LOCK_RELEASED.getLogMessage(getRecoveryLockFile()
                            .getAbsolutePath()));
                }
                if (channel != null) {
                    channel.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }
}
