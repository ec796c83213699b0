/*
 * Sets or changes the password stored in the agent's password file from the command line. main
 * parses the --new, --old and --file flags, then builds an IAPasswordFile for the chosen path and
 * hands it, with both passwords, to setPassword. Every outcome ends in exit, which logs the code
 * and terminates the JVM, so after a failure no method returns to its caller.
 */
package com.telviro.integrationagent.cli.iapasswd;

import com.telviro.integrationagent.security.SymmetricCipherException;

import org.apache.log4j.Logger;

/**
 * Implements the iapassword command line command.
 */
public class IAPassword
{


    private static Logger logger = Logger.getLogger("com.telviro.integrationagent");
    
    
    private static final String DEFAULT_FILE = "./conf/.passwd";
    
    /**
     * The main method of the iapassword command line interface.
     * 
     * syntax:
     * iapassword --new <password> [--old <password>] [--file /path/to/pwd/file]
     * 
     * @param args
     */
    public static void main(String[] args) throws Exception
    {
       
    	String iaPasswordFilePath = DEFAULT_FILE;
    	String newPassword = null;
    	String oldPassword = null;
    	
    	try 
    	{
    		// Fewer than two arguments cannot hold --new and its value, so the usage text is shown
    		// and the process ends here.
    		if(args.length < 2)
        	{
        		logger.info(LogMessages.HOW_TO_USE.getLogMessage());
                exit(ExitCodes.INVALID_ARGUMENTS.getExitCode());
        	}
    		for(int i=0; i < args.length; i++)
        	{
        		if(args[i].equals("--new"))
        		{
        			// The pre-increment takes the following argument as the value; a flag in last
        			// position throws ArrayIndexOutOfBoundsException, which the catch below
        			// reports as an invalid argument.
        			newPassword = args[++i];
        		}
        		else if(args[i].equals("--file"))
        		{
        			iaPasswordFilePath = args[++i];
        		}
        		else if(args[i].equals("--old"))
        		{
        			oldPassword = args[++i];
        		}
        		else 
        		{
        			throw new IllegalArgumentException("The [" + args[i] + "] parameter is invalid.");
        		}
        	}
    		if(newPassword == null)
    			throw new IllegalArgumentException("Missing one or more required arguments.");
    	}
    	catch(Exception ex)
    	{
    		logger.info("Invalid argument: " + ex.getMessage());
    		logger.info(LogMessages.HOW_TO_USE.getLogMessage());
    		exit(ExitCodes.INVALID_ARGUMENTS.getExitCode());
    	}
    	
    	IAPasswordFile iaPasswordFile = getPasswordFile(iaPasswordFilePath);
    	setPassword(oldPassword, newPassword, iaPasswordFile);
    	
    	// Reached only when setPassword did not exit, meaning the new password was written.
    	exit(ExitCodes.SUCCESS.getExitCode());
    }
    
    private static IAPasswordFile getPasswordFile(String iaPasswordFile)
    {
    	
    	
    	IAPasswordFile  file = null;
    	try
    	{
    		// A null path falls back to the default location.
    		if(iaPasswordFile != null) 
    		{
    			file = new IAPasswordFile(iaPasswordFile);
    		}
    		else 
    		{
    			file = new IAPasswordFile(DEFAULT_FILE);
    		}
    	}
    	catch(SymmetricCipherException e)
		{
    		logger.error(LogMessages.UNEXPECTED_ERROR.getLogMessage());
			logger.error(e.getMessage());
    		exit(ExitCodes.SOMETHING_WENT_WRONG.getExitCode());
		}
    	return file;
    }
    
    private static void setPassword(String oldPasswd, String newPasswd, IAPasswordFile file)
    {
    	try 
    	{
    		// The old password is checked only when the file already exists. A first run can
    		// therefore set a password without --old, while a later run with --old missing or
    		// different ends with WRONG_PASSWORD.
    		if(file.exists() )
    		{
    			if(!file.getPassword().equals(oldPasswd))
    			{
    					logger.warn(LogMessages.WRONG_PASSWORD.getLogMessage());
    			    	exit(ExitCodes.WRONG_PASSWORD.getExitCode());
    			}
    		}
			file.setPassword(newPasswd);
			logger.info(LogMessages.SUCCESS.getLogMessage());
    	} 
    	catch(Exception e)
		{
    		logger.error(LogMessages.UNEXPECTED_ERROR.getLogMessage());
			logger.error(e.getMessage());
    		exit(ExitCodes.SOMETHING_WENT_WRONG.getExitCode());
		}
    	
    }
    
    
    /**
     * Exits, logging the specified exit code.
     * 
     * @param exitCode the exit code to log and return
     */
    private static void exit(int exitCode)
    {
        // Log the response code
        logger.debug(LogMessages.RETURNING_RESPONSE.getLogMessage(exitCode));

        // Return the exit code
        System.exit(exitCode);
    }




}
