package com.telviro.integrationagent.cli.iapasswd;

/**
 * Defines the exit codes returned from each operation supported by the iapassword
 * command line interface.
 */
public enum ExitCodes 
{
    /** Command executed successfully */ 
    SUCCESS(0),
    /* Provided arguments were missing or invalid */
    INVALID_ARGUMENTS(35),
    /* New password does not match Re-enter password */
    PASSWORDS_NOT_MATCH(40),
    /** The command could not be executed. */ 
    INVOCATION_EXCEPTION(45),
    /** The old password provided does not match the stored one. */ 
    WRONG_PASSWORD(50),
    /** Generic failure */ 
    SOMETHING_WENT_WRONG(60);



    private int exitCode;

 
    
    /**
     * Creates a new ExitCodes.
     * 
     * @param exitCode the exit code
     */
    ExitCodes(int exitCode)
    {
        setExitCode(exitCode);
    }
    
    
    
    public int getExitCode()
    {
        return exitCode;
    }

    /**
     * Sets the exit code for the command.
     * 
     * @param exitCode The exit code returned by the command.
     */    
    private void setExitCode(int exitCode)
    {
        this.exitCode = exitCode;
    }

}
