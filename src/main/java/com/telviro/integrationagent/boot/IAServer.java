package com.telviro.integrationagent.boot;

import com.telviro.integrationagent.config.IAConfig;
import com.telviro.integrationagent.config.IAConfigImpl;
import com.telviro.integrationagent.config.xml.IAConfigFileImpl;
import com.telviro.integrationagent.exceptions.ExitCodeException;
import com.telviro.integrationagent.util.ExceptionUtils;
import com.telviro.integrationagent.util.Log4jConfigChecker;
import com.telviro.integrationagent.util.SystemUtils;
import com.inzoom.comjni.Dll;

import java.io.File;
import java.io.FileReader;
import java.net.ServerSocket;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.mule.MuleManager;
import org.mule.config.ConfigurationException;
import org.mule.config.builders.MuleXmlConfigurationBuilder;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * The Integration Agent (IA) server main class.  This class
 * configures logging, parses the IA config file, verifies that
 * the configured ports are available and then starts a new Mule 
 * instance from a Mule config file.<br>
 * <br>
 * Each step of the initialization of this class is logged through 
 * the <code>WrapperManager</code>.  Once logging is
 * initialized, failures are also logged using Log4J.
 */
public class IAServer {
    //***********************************************************
    //Static Members
    //***********************************************************

	/** The logger for this class */
	private static final String LOGGER = IAServer.class.getName();

	/** The relative path to the logging config file resource */
	private static final String LOGGING_CONFIG = "./conf/log4j.xml";
	
	/** The amount of time in milliseconds to wait between 
	 * checking for changes in the logging configuration file */
	private static final long LOGGING_CONFIG_WATCH_DELAY = 10000;
	
	/** The relative path to the IA config resource */
	private static final String IA_CONFIG = "./conf/IAConfig.xml";
	
	/** The relative path to the Mule config resource */
	private static final String MULE_CONFIG = "./conf/mule-config.xml";
	
	/**
	 * The Jacozoom licence key, required to instantiate 
	 * certain classes.
	 */
	private static final long JZL = 0L;

	/**
	 * Whether Mule has started up or not. 
	 */
	private static boolean muleStarted;
    
    /** Whether logging has been configured.  This is used in the case 
     * of an abnormal exit */
    private static boolean loggingConfigured = false;

    //***********************************************************
    //Static Methods
    //***********************************************************
    
	/** 
	 * Returns whether Mule is started or not.
	 * @return Whether Mule is started or not. 
	 */
	public static boolean isMuleStarted() {
		return muleStarted;
	}
    
 	/**
	 * The main method.
     * @param args Command line arguments.  These are ignored
 	 * @throws Exception If a critical error occurred
	 */
    public static void main(String args[]) throws Exception {
    	WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, LogMessages.IA_BOOTSTRAP_BEGIN.getLogMessage());
    	
    	// The order matters. Logging comes first so that later failures also reach Log4J. Ports
    	// are read from the parsed config, and they are checked before Mule starts so a busy port
    	// exits with its own code instead of a Mule error.
    	try {
	    	// Configure logging
	        configureLogging();
	     
	        // Parse the config 
	        IAConfig config = parseIAConfig();
	        
	        // Check that the admin, APClient and service ports are available
	        verifyPort(config.getAdminUrl().getPort(), ExitCodes.ADMIN_PORT_UNAVAILABLE.getExitCode(), LogMessages.ADMIN_PORT_UNAVAILABLE);
	        verifyPort(config.getAPClientUrl().getPort(),ExitCodes.APCLIENT_PORT_UNAVAILABLE.getExitCode(), LogMessages.APCLIENT_PORT_UNAVAILABLE);
	        verifyPort(config.getServiceUrl().getPort(),ExitCodes.SERVICE_PORT_UNAVAILABLE.getExitCode(), LogMessages.SERVICE_PORT_UNAVAILABLE);
	        
	        // Each verifyPort call opens and closes its own socket. Two URLs sharing one port
	        // would therefore pass both checks, and this explicit comparison catches that case.
	        if(config.getAdminUrl().getPort() == config.getServiceUrl().getPort())
	        	throw new ExitCodeException(ExitCodes.IA_CONFIG_MALFORMED.getExitCode(),
	        			LogMessages.SERVICE_ADMIN_PORT_SAME
	        			.getLogMessage(config.getServiceUrl().getPort(), config.getAdminUrl().getPort()));
	        	
	        // Initialize JACOZOOM on Windows
	        initializeJacozoom();
	        
	        // Start Mule from its own configuration file
	        startMule();
    	} catch (ExitCodeException ex) {
    		//------------------------------------
    		// Catch-branch for known exit conditions
    		//------------------------------------
    		WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_FATAL, ex.getMessage());
    		
    		// Log4J is used only once configureLogging has succeeded. Before that, failures go to
    		// the wrapper log alone.
    		if (loggingConfigured) {
                Logger log = LogManager.getLogger(LOGGER);
                log.fatal(ex.getMessage(), ex);
            }
            WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_ERROR, ExceptionUtils.getStackTrace(ex));
            
    		// Stops the wrapper using the code carried by the exception.
    		WrapperManager.stop(ex.getExitCode());
    	} catch (Throwable ex) {
    		//------------------------------------
    		// Catch-branch for unknown exit exceptions
    		//------------------------------------
    		Throwable rootEx = ExceptionUtils.getRoot(ex);
    		// Unknown failures are reported by the class and message of the root cause. The full
    		// stack trace below is from the outer throwable.
    		WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_FATAL, LogMessages.UNEXPECTED
    				.getLogMessage(ExitCodes.UNEXPECTED.getExitCode(), rootEx.getClass(), rootEx.getMessage()));
    		
            if (loggingConfigured) {
                Logger log = LogManager.getLogger(LOGGER);
                log.fatal(rootEx.getMessage(), rootEx);
            }
            WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_ERROR, ExceptionUtils.getStackTrace(ex));
            
            WrapperManager.stop(ExitCodes.UNEXPECTED.getExitCode());
    	} 
    	
    	WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, LogMessages.IA_BOOTSTRAP_END.getLogMessage());
    }

	/**
	 * Configures Log4J.
	 * @throws ExitCodeException If an error occurs while configuring Log4J
	 */
	private static void configureLogging() throws ExitCodeException {
		// Configure logging
        WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, LogMessages.IA_BOOTSTRAP_LOGGING
				.getLogMessage(LOGGING_CONFIG));
        // Relative paths resolve against the working directory, so the process must start in the
        // directory that contains conf.
        File file = new File(LOGGING_CONFIG);
        if (!file.exists()) 
			throw new ExitCodeException(ExitCodes.LOGGING_CONFIG_MISSING.getExitCode(), LogMessages.LOGGING_CONFIG_MISSING
					.getLogMessage(file.getAbsolutePath()));
		
		try {
			// Changes to the logging config file result in a 
			// reconfiguration of the logging system.
			DOMConfigurator.configureAndWatch(LOGGING_CONFIG,
                    LOGGING_CONFIG_WATCH_DELAY);
            Log4jConfigChecker.check(LOGGING_CONFIG);
		} catch (Throwable ex) {
			// Any Throwable from configuring or checking the logging config is mapped to
			// LOGGING_CONFIG_MALFORMED.
			throw new ExitCodeException(ExitCodes.LOGGING_CONFIG_MALFORMED.getExitCode(), 
				LogMessages.LOGGING_CONFIG_MALFORMED
					.getLogMessage(LOGGING_CONFIG, ex.getMessage()), ex);
		}
    			
		// Logging is configured
		loggingConfigured = true;
	}
	
	/**
	 * Parses the IAConfig file.
	 * @return The parsed IAConfig file
	 * @throws ExitCodeException If an error occurs while parsing the file
	 */
	private static IAConfig parseIAConfig() throws ExitCodeException {
		// Parse the config
    	WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, LogMessages.IA_BOOTSTRAP_IACONFIG
				.getLogMessage(IA_CONFIG));
        // The path is made absolute, so the parent directory, the URI and the paths in messages
        // are all absolute.
        File file = new File(IA_CONFIG).getAbsoluteFile();
        if (!file.exists())
    		throw new ExitCodeException(ExitCodes.IA_CONFIG_MISSING.getExitCode(), LogMessages.IA_CONFIG_MISSING
    				.getLogMessage(file.getAbsolutePath()));
       
        FileReader in = null;
    	try {
    		in = new FileReader(file);
    	} catch (Exception ex) {
    		throw new ExitCodeException(ExitCodes.IA_CONFIG_UNREADABLE.getExitCode(), LogMessages.IA_CONFIG_UREADABLE
    				.getLogMessage(file.getAbsolutePath(), ex.getMessage()), ex);
    	}
    		
    	try {
    		// On failure, the reader is closed before the exit exception is thrown. Close errors
    		// are ignored so that the parse error is what gets reported.
    		return new IAConfigImpl(
			        new IAConfigFileImpl(in),
			        file.getParentFile(),
			        file.toURI());
    	} catch (Exception ex) {
    		if (in != null) {
    			try { in.close(); } catch (Exception e) {}
    		}
    		throw new ExitCodeException(ExitCodes.IA_CONFIG_MALFORMED.getExitCode(), LogMessages.IA_CONFIG_MALFORMED
    				.getLogMessage(file.getAbsolutePath(), ex.getMessage()), ex);
    	} 
	}
	
	/**
	 * Verifies that the port can be bound by opening and 
	 * closing a server socket on it.
	 * @param port The port to verify
	 * @param exitCode The exit code to use if the port is unavailable
	 * @param error The message to use if the port is unavailable
	 * @throws ExitCodeException If the port is unavailable
	 */
	private static void verifyPort(int port,int exitCode,LogMessages error) throws ExitCodeException {
		assert port >= 0;
		assert error != null;
		
		WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, LogMessages
				.IA_BOOTSTRAP_VERIFY_PORT.getLogMessage(String.valueOf(port)));
		
		try {
			// Binding and then closing proves only that the port was free at this moment. Port 0
			// binds any free port, so it always passes.
			ServerSocket s = new ServerSocket(port);
			s.close();
		} catch (Exception ex) {
			throw new ExitCodeException(exitCode, error.getLogMessage(String.valueOf(port), ex.getMessage()), ex);
		} 
	}
	
	/**
	 * Initializes JACOZOOM if running on Windows.
	 */
	private static void initializeJacozoom() {
    	// JACOZOOM is set up only on Windows. Other platforms just log that it was skipped.
    	if (SystemUtils.isWindows()) {
    		WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, LogMessages
    				.IA_BOOTSTRAP_INCLUDE_JACOZOOM.getLogMessage());
    		// Runs before startMule, so this setup is in place before any Mule component starts.
    		Dll.runRoyaltyFree(JZL);
    		Dll.useApartmentThreadingModel();
    	} else {
    		WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, LogMessages
    				.IA_BOOTSTRAP_EXCLUDE_JACOZOOM.getLogMessage());
    	}
	}
	
	/**
	 * Starts Mule.
	 * @throws ExitCodeException If an error occurs while starting Mule
	 */
	private static void startMule() throws ExitCodeException {
		// Start Mule
		WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, LogMessages
				.IA_BOOTSTRAP_STARTING_MULE.getLogMessage(MULE_CONFIG));
    	try {
    		// ConfigurationException maps to MULE_CONFIG_ERROR. Anything else maps to
    		// MULE_STARTUP_ERROR, using its root cause.
    		MuleXmlConfigurationBuilder builder = new MuleXmlConfigurationBuilder();
    		builder.configure(MULE_CONFIG);
    	} catch (ConfigurationException ex) {
    		throw new ExitCodeException(ExitCodes.MULE_CONFIG_ERROR.getExitCode(), LogMessages.MULE_CONFIG_ERROR
    				.getLogMessage(MULE_CONFIG, ex.getMessage()), ex);
    	} catch (Throwable ex) {
    		Throwable rootEx = ExceptionUtils.getRoot(ex);
    		throw new ExitCodeException(ExitCodes.MULE_STARTUP_ERROR.getExitCode(), LogMessages.MULE_STARTUP_ERROR
    				.getLogMessage(rootEx.getClass(), rootEx.getMessage()), rootEx);
    	} 
    	
    	// Set only after configure returns normally. IAWrapperSimpleApp reads this flag to decide
    	// whether to stop the wrapper.
    	muleStarted = true;
    	WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, LogMessages.IA_BOOTSTRAP_MULE_STARTED
				.getLogMessage(MULE_CONFIG));
    	
    	// When the JVM stops, Mule is stopped too, which shuts the agent and its services down.
    	Runtime.getRuntime().addShutdownHook(new Thread() {
    		public void run() {
    			MuleManager.getInstance().dispose();
    		}
    	});
	}
    
}
