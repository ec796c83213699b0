package com.telviro.integrationagent.boot;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;
import org.tanukisoftware.wrapper.WrapperSimpleApp;
import org.tanukisoftware.wrapper.WrapperSystemPropertyUtil;

/**
 * Starts IA through the Java Service Wrapper.  This class 
 * overrides <code>WrapperSimpleApp</code> so that, once the 
 * application has been started, it checks whether Mule 
 * successfully started and stops the wrapper if it did not.
 */
public class IAWrapperSimpleApp extends WrapperSimpleApp {

    /**
     * Constructor.
     * @param args Simple/trivial command-line arguments
     */
    public IAWrapperSimpleApp(String[] args) {
        super(args);
    }

    /**
     * Starts the application and verifies that Mule has started.  
     * @param args Simple/trivial command-line arguments
     * @return The result of starting the application, or 
     * <code>null</code> if Mule did not start
     */
    public Integer start(String[] args) {
    	// super.start runs IAServer.main and waits for it up to the maxStartMainWait limit.
    	Integer ret = super.start(args);
    	// The flag is also false when main failed before Mule started, not only when the wait ran
    	// out.
    	if (!IAServer.isMuleStarted()) {
    		// Mule did not start within the wait for the main method, 
    		// so stop the wrapper with the timeout exit code.
    		int maxStartMainWait = WrapperSystemPropertyUtil.getIntProperty(WrapperSimpleApp.class.getName() + ".maxStartMainWait", 2);
    		
    		WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_FATAL, 
    				LogMessages.MULE_TIMEOUT_ERROR.getLogMessage(ExitCodes.MULE_TIMEOUT_ERROR.getExitCode(), maxStartMainWait));
    		
    		Logger log = getLog();
    		if (log != null)
    			log.fatal(LogMessages.MULE_TIMEOUT_ERROR.getLogMessage(ExitCodes.MULE_TIMEOUT_ERROR.getExitCode(), 
						maxStartMainWait));
    		
    		WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_ERROR, 
    				LogMessages.MULE_TIMEOUT_ERROR.getLogMessage(ExitCodes.MULE_TIMEOUT_ERROR.getExitCode(), maxStartMainWait));

    		WrapperManager.stop(ExitCodes.MULE_TIMEOUT_ERROR.getExitCode());
    		return null;
    	}

    	return ret;
    }
    
    /**
     * Returns the log, or <code>null</code> if it cannot be obtained.
     */
    private Logger getLog() {
    	// The lookup is guarded, so a Log4J failure cannot prevent the stop below. Logging may not
    	// be configured when Mule failed to start.
    	try {
    		return LogManager.getLogger(IAWrapperSimpleApp.class.getName());
    	} catch (Exception ex) {
    		return null;
    	}
    }
}
