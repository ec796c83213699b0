package com.telviro.integrationagent.cli;

import com.telviro.integrationagent.config.IAConfigFile;
import com.telviro.integrationagent.config.xml.IAConfigFileImpl;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.ExceptionUtils;

import java.io.File;
import java.io.FileReader;

import org.apache.log4j.Logger;

/**
 * Command-line admin utility for the Integration Agent.
 */
public class AdminCli {

    /**
     * Text for the user goes out at info level. Stack traces and the returned exit code go out
     * only at debug.
     */
    private static Logger logger = Logger.getLogger("com.telviro.integrationagent.iadmin");
    private static final String ALL = "ALL";
    /**
     * Set once in main before execute runs. Every do* method reads it through getAdminProxy.
     */
    private static AdminProxy adminProxy;

    /**
     * Run the admin command-line utility.
     *
     *  Usage:<br>
     *  &lt;java_command&gt; &lt;config_path&gt; &lt;command_name&gt; [&lt;args&gt;]
     *
     *   The following commands are valid:
     *<ol>
     *    <li> getStatus
     *    <li> displaySettings
     *    <li> suspend &lt;service_name&gt; &lt;instance_name&gt;
     *    <li> suspendNow &lt;service_name&gt; &lt;instance_name&gt;
     *    <li> resume &lt;service_name&gt; &lt;instance_name&gt;
     *    <li> reload &lt;service_name&gt; &lt;instance_name&gt;
     *    <li> purge &lt;service_name&gt; &lt;instance_name&gt;
     *</ol>
     * In addition, &lt;service_name&gt; may be "ALL", which saves the user from having to specify that when applying the command to all services. &lt;service_name&gt; may also
     * be specified without &lt;instance_name&gt; when applying to all instances of the specified service.
     *
     * @param args the command-line arguments
     */
    public static void main(String[] args) {
        try {
            // args[0] is always the config path, and the command and its operands follow it.
            // Running with no arguments ends in the usage text and INVALID_ARGUMENTS.
            if (args.length == 0)
                throw new IllegalArgumentException( LogMessages.CONFIG_NOT_SPECIFIED.getLogMessage());
            IAConfigFile config = parseConfig( new File( args[ 0 ]));
            setAdminProxy( new AdminProxyImpl( config, getLogger()));

            // Drops the config path, so {"IAConfig.xml","suspend","svc","inst"} becomes
            // {"suspend","svc","inst"}. With only a path the copy is empty, and execute reports
            // NO_COMMAND.
            String[] appArgs = new String[ args.length - 1 ];
            System.arraycopy( args, 1, appArgs, 0, args.length - 1 );
            // The proxy's return value becomes the process exit status.
            exit(execute(appArgs));
        } catch (IllegalArgumentException ex) {
            getLogger().info(ex.getMessage());
            getLogger().info("");
            getLogger().info( LogMessages.HOW_TO_USE.getLogMessage());
            exit(ExitCodes.INVALID_ARGUMENTS.getExitCode());
        } catch (Throwable ex) {
            handleException(ex, LogMessages.INVOCATION_EXCEPTION.getLogMessage(), ExitCodes.INVOCATION_EXCEPTION.getExitCode());
        }
    }

    /**
     * Parse the IA config file.
     *
     * @param file the file holding the config
     * @return An IAConfig object representing the IAConfig file
     */
    private static IAConfigFile parseConfig(File file) {
        assert file != null;
        getLogger().debug( LogMessages.CONFIG_PARSE_BEGIN.getLogMessage( file.getAbsolutePath() ));
        // Every exception here is reported as a config error and exits: a missing file, a parser
        // failure or a failure in close. None of them reaches the usage handler in main.
        try {
            FileReader in = new FileReader(file);
            // The reader is closed whether or not parsing succeeds.
            try {
                IAConfigFile config = new IAConfigFileImpl(in);
                getLogger().debug( LogMessages.CONFIG_PARSE_END.getLogMessage( file.getAbsolutePath() ));
                return config;
            } finally {
                // close the stream
                in.close();
            }
        } catch (Exception ex) {
            handleException(ex,  LogMessages.CONFIG_EXCEPTION.getLogMessage( file.getAbsolutePath() ), ExitCodes.CONFIG_EXCEPTION.getExitCode() );
            return null; // never reached - handleException exits, but the compiler needs a return
        }
    }

    /**
     * Exit by returning the specified response code to the Shell.
     *
     * @param exitCode the response code to be displayed.
     */
    private static void exit(int exitCode) {
        getLogger().debug( LogMessages.RETURNING_RESPONSE.getLogMessage(exitCode));
        // Does not return, so no code after a call to exit ever runs.
        System.exit(exitCode);
    }

    /**
     * Handle an unexpected exception; log it and exit.
     *
     * @param ex the unhandled exception.
     * @param message the message to be logged.
     * @param exitCode the exit code to return to the shell.
     */
    private static void handleException(Throwable ex, String message, int exitCode) {
        // Callers must pass a non-blank message. This is checked only with assertions enabled.
        assert ex != null;
        assert message != null;
        assert (message.trim().length() > 0);

        // The full trace goes to debug. The user sees only the message and the message of the
        // exception that ExceptionUtils.getRoot returns.
        getLogger().debug(message, ex);
        getLogger().info(message);
        getLogger().info("");
        getLogger().info(ExceptionUtils.getRoot(ex).getMessage());
        getLogger().info("");
        getLogger().info( LogMessages.CONSULT_LOG.getLogMessage());
        exit(exitCode);
    }

    /**
     * Execute the command; the return value indicates success or failure.
     *
     * @param args the command-line arguments excluding the config file path.
     * @return the exit code indicating status on return.
     * @throws Exception if an unhandled error occurs.
     * 
     */
    private static int execute(String[] args) throws Exception {
        if (args == null) {
            throw new NullArgumentException("args");
        }
        if (args.length == 0) {
            throw new IllegalArgumentException( LogMessages.NO_COMMAND.getLogMessage());
        }

        // args[0] is the command name, and operands start at args[1]. An unlisted command falls to
        // default and reaches main as a usage error.
        switch (Commands.getCommand(args[0])) {
            case GET_STATUS:
                return doGetStatus(args);
            case DISPLAY_SETTINGS:
                return doDisplaySettings(args);
            case SUSPEND:
                return doSuspend(args);
            case SUSPEND_NOW:
                return doSuspendNow(args);
            case RESUME:
                return doResume(args);
            case RELOAD:
                return doReload(args);
            case PURGE:
                return doPurge(args);
            default:
                throw new IllegalArgumentException( LogMessages.UNKNOWN_COMMAND.getLogMessage(Commands.getCommand(args[0])));
        }
    }

    /**
     * Execute the 'getStatus' command. It is assumed that the first element of <i>args</i> is the name of the command to be invoked.
     *
     * @param args the command-line arguments excluding the config file name and the executable jar file
     * @return the exit code indicating status on return.
     * @throws Exception if an unhandled error occurs
     */
    private static int doGetStatus(String[] args) throws Exception {
        // getStatus takes no operands.
        if (args.length > 1) {
            throw new IllegalArgumentException( LogMessages.TOO_MANY_PARAMETERS.getLogMessage(Commands.GET_STATUS.getCommand()));
        }
        return getAdminProxy().getStatus();
    }

    /**
     * Execute the 'displaySettings' command. It is assumed that the first element of <i>args</i> is the name of the command to be invoked.
     *
     * @param args the command-line arguments excluding the config file name and the executable jar file
     * @return the exit code indicating status on return.
     * @throws Exception if an unhandled error occurs
     */
    private static int doDisplaySettings(String[] args) throws Exception {
        // displaySettings takes no operands.
        if (args.length > 1) {
            throw new IllegalArgumentException( LogMessages.TOO_MANY_PARAMETERS.getLogMessage(Commands.DISPLAY_SETTINGS.getCommand()));
        }
        return getAdminProxy().displaySettings();
    }

    /**
     * Execute the 'purge' command. It is assumed that the first element of <i>args</i> is the name of the command to be invoked.
     *
     * @param args the command-line arguments excluding the config file name and the executable jar file
     * @return the exit code indicating status on return.
     * @throws Exception if an unhandled error occurs
     */
    private static int doPurge(String[] args) throws Exception {
        // Accepted forms are "purge ALL", which calls purgeAll, and "purge <service> <instance>".
        // A service other than ALL without an instance is rejected.
        if (args.length < 2) {
            throw new IllegalArgumentException( LogMessages.TOO_FEW_PARAMETERS.getLogMessage(Commands.PURGE.getCommand()));
        }
        if (args.length > 3) {
            throw new IllegalArgumentException( LogMessages.TOO_MANY_PARAMETERS.getLogMessage(Commands.PURGE.getCommand()));
        }
        if ((!isAll(args[1]) && (args.length < 3))) {
            throw new IllegalArgumentException( LogMessages.INCOMPLETE_SERVICE_SPECIFICATION.getLogMessage());
        }
        // Given the checks above, this holds only for exactly two arguments. With three, the names
        // are passed through even when the service is ALL, so "purge all x" calls purge("all",
        // "x").
        if ((isAll(args[1])) && (args.length != 3)) {
            return getAdminProxy().purgeAll();
        }
        return getAdminProxy().purge(args[1], args[2]);
    }

    /**
     * Execute the 'suspend' command. It is assumed that the first element of <i>args</i> is the name of the command to be invoked.
     *
     * @param args the command-line arguments excluding the config file name and the executable jar file
     * @return the exit code indicating status on return.
     * @throws Exception if an unhandled error occurs
     */
    private static int doSuspend(String[] args) throws Exception {
        // Same argument rules as doPurge; ALL alone maps to suspendAll.
        if (args.length < 2) {
            throw new IllegalArgumentException( LogMessages.TOO_FEW_PARAMETERS.getLogMessage(Commands.SUSPEND.getCommand()));
        }
        if (args.length > 3) {
            throw new IllegalArgumentException( LogMessages.TOO_MANY_PARAMETERS.getLogMessage(Commands.SUSPEND.getCommand()));
        }
        if ((!isAll(args[1]) && (args.length < 3))) {
            throw new IllegalArgumentException( LogMessages.INCOMPLETE_SERVICE_SPECIFICATION.getLogMessage());
        }
        if ((isAll(args[1])) && (args.length != 3)) {
            return getAdminProxy().suspendAll();
        }
        return getAdminProxy().suspend(args[1], args[2]);
    }

    /**
     * Execute the 'suspendNow' command. It is assumed that the first element of <i>args</i> is the name of the command to be invoked.
     *
     * @param args the command-line arguments excluding the config file name and the executable jar file
     * @return the exit code indicating status on return.
     * @throws Exception if an unhandled error occurs.
     */
    private static int doSuspendNow(String[] args) throws Exception {
        // Same argument rules as doPurge; ALL alone maps to suspendAllNow.
        if (args.length < 2) {
            throw new IllegalArgumentException( LogMessages.TOO_FEW_PARAMETERS.getLogMessage(Commands.SUSPEND_NOW.getCommand()));
        }
        if (args.length > 3) {
            throw new IllegalArgumentException( LogMessages.TOO_MANY_PARAMETERS.getLogMessage(Commands.SUSPEND_NOW.getCommand()));
        }
        if ((!isAll(args[1]) && (args.length < 3))) {
            throw new IllegalArgumentException( LogMessages.INCOMPLETE_SERVICE_SPECIFICATION.getLogMessage());
        }
        if ((isAll(args[1])) && (args.length != 3)) {
            return getAdminProxy().suspendAllNow();
        }
        return getAdminProxy().suspendNow(args[1], args[2]);
    }

    /**
     * Execute the 'resume' command. It is assumed that the first element of <i>args</i> is the name of the command to be invoked.
     *
     * @param args the command-line arguments excluding the config file name and the executable jar file
     * @return the exit code indicating status on return.
     * @throws Exception if an unhandled error occurs.
     */
    private static int doResume(String[] args) throws Exception {
        // Same argument rules as doPurge; ALL alone maps to resumeAll.
        if (args.length < 2) {
            throw new IllegalArgumentException( LogMessages.TOO_FEW_PARAMETERS.getLogMessage(Commands.RESUME.getCommand()));
        }
        if (args.length > 3) {
            throw new IllegalArgumentException( LogMessages.TOO_MANY_PARAMETERS.getLogMessage(Commands.RESUME.getCommand()));
        }
        if ((!isAll(args[1]) && (args.length < 3))) {
            throw new IllegalArgumentException( LogMessages.INCOMPLETE_SERVICE_SPECIFICATION.getLogMessage());
        }
        if ((isAll(args[1])) && (args.length != 3)) {
            return getAdminProxy().resumeAll();
        }
        return getAdminProxy().resume(args[1], args[2]);
    }

    /**
     * Execute the 'reload' command. It is assumed that the first element of <i>args</i> is the name of the command to be invoked.
     *
     * @param args the command-line arguments excluding the config file name and the executable jar file
     * @return the exit code indicating status on return.
     * @throws Exception if an unhandled error occurs
     */
    private static int doReload(String[] args) throws Exception {
        // Same argument rules as doPurge; ALL alone maps to reloadAll.
        if (args.length < 2) {
            throw new IllegalArgumentException( LogMessages.TOO_FEW_PARAMETERS.getLogMessage(Commands.RELOAD.getCommand()));
        }
        if (args.length > 3) {
            throw new IllegalArgumentException( LogMessages.TOO_MANY_PARAMETERS.getLogMessage(Commands.RELOAD.getCommand()));
        }
        if ((!isAll(args[1]) && (args.length < 3))) {
            throw new IllegalArgumentException( LogMessages.INCOMPLETE_SERVICE_SPECIFICATION.getLogMessage());
        }
        if ((isAll(args[1])) && (args.length != 3)) {
            return getAdminProxy().reloadAll();
        }
        return getAdminProxy().reload(args[1], args[2]);
    }

    /**
     * Check whether the specified text equals "ALL".
     *
     * @param arg the text to be inspected
     */
    private static boolean isAll(String arg) {
        if (arg == null) {
            return false;
        }
        // The argument is trimmed and upper-cased, so " all " and "All" both match; null never
        // matches.
        return (arg.trim().toUpperCase().equals(ALL));
    }

    private static AdminProxy getAdminProxy() {
        // With assertions enabled, this fails if main has not set the proxy.
        assert (adminProxy != null);
        return adminProxy;
    }

    private static void setAdminProxy(AdminProxy adminProxy) {
        assert (adminProxy != null);
        AdminCli.adminProxy = adminProxy;
    }

    private static Logger getLogger()
    {
        return logger;
    }

}
