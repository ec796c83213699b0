/*
 * Holds the message patterns used by the password command line tool, with each constant formatted
 * through MessageFormat using positional values. IAPassword uses the usage text, the exit-code
 * note, the success and wrong-password notices and the generic error line. The success text tells
 * the user that a reload or restart is needed before the new password takes effect.
 */
package com.telviro.integrationagent.cli.iapasswd;

import java.text.MessageFormat;

/**
 * Enumerates the messages that can written to log when using the iapassword
 * command line interface.
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages
{
    HOW_TO_USE("Usage: iapassword --new <new_password> [--old <old_password>] [--file </path/to/pwd/file>]"),
    INVOCATION_EXCEPTION("The command could not be executed because of the following problem:"),
    CONSULT_LOG("Consult the log file for further details."),
    /**
     * Formatted with the exit code; for example, 50 gives "Returning exit code 50."
     */
    RETURNING_RESPONSE("Returning exit code {0}."),
    PWD_FILE_EXCEPTION("The IA Password file located at {0} could not be parsed because of the following problem:"),
    NO_COMMAND("No command was specified."),
    UNKNOWN_COMMAND("An unrecognized command was specified: {0}"),
    TOO_MANY_PARAMETERS("Too many parameters were specified for the {0} command."),
    TOO_FEW_PARAMETERS("Too few parameters were specified for the {0} command."),
    INCOMPLETE_SERVICE_SPECIFICATION("The Integration Service must be identified by an domain and a name."),
    GET_STATUS_VERSION("Version: {0}"),
    GET_STATUS_RELEASE_DATE("Release date: {0}"),
    GET_STATUS_NONE("none"),
    SUCCESS("Password changed successfully. Please run iadmin reload all or restart the Integration Agent for your changes to take effect."),
    WRONG_PASSWORD("Attempt to change password aborted: wrong password provided."),
    INVALID_UNI_KEY("Cannot locate Universal Key File"),
    UNEXPECTED_ERROR("An unexpected error occurred."),
    INVALID_KEY("Key not found.")
    ;



    private String logMessage;


    LogMessages(String logMessage)
    {
        setLogMessage(logMessage);
    }


    @Override
    /**
     * See {@link com.telviro.integrationagent.log.LogMessages}
     */
    public String getLogMessage(Object ... params)
    {
        // Values fill {0}, {1} and so on by position; patterns without placeholders come back as
        // written.
        return MessageFormat.format(logMessage, params);
    }


    private void setLogMessage(String logMessage)
    {
        // Enforced only when assertions are enabled.
        assert logMessage != null;
        this.logMessage = logMessage;
    }
}
