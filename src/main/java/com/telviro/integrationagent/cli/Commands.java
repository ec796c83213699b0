/*
 * Turns a command word typed at the Admin CLI into one of these constants: getCommand(String)
 * rejects null or blank input, trims and lowercases the word, and returns the constant whose
 * stored word is equal to it, or fails with an unknown-command error.
 */
package com.telviro.integrationagent.cli;

import com.telviro.integrationagent.exceptions.EmptyStringArgumentException;
import com.telviro.integrationagent.exceptions.NullArgumentException;

/**
 * Enum to represent all the command line options accepted by the Admin CLI.
 */
public enum Commands {

    GET_STATUS("get-status"),
    DISPLAY_SETTINGS("display-settings"),
    SUSPEND("suspend"),
    SUSPEND_NOW("suspend-now"),
    RESUME("resume"),
    RELOAD("reload"),
    PURGE("purge");

    private String command;

    private Commands(String command) {
        setCommand(command);
    }

    public String getCommand() {
        return command;
    }

    public static Commands getCommand(String command) {
        if (command == null) {
            throw new NullArgumentException("command");
        }
        // The check comes after the null check and looks at the trimmed text, so an input of only
        // spaces is reported as empty rather than unknown.
        if (command.trim().length() == 0) {
            throw new EmptyStringArgumentException("command");
        }

        // trim whitespace and convert to lowercase so matching is simpler
        command = command.trim().toLowerCase();
        // A linear scan over all constants; for example " Suspend-Now " becomes "suspend-now" and
        // returns SUSPEND_NOW.
        Commands[] cmds = Commands.values();
        for (Commands cmd : cmds) {
            if (cmd.getCommand().equals(command)) {
                return cmd;
            }
        }
        // The message carries the trimmed, lowercased form, not the raw input.
        throw new IllegalArgumentException(LogMessages.UNKNOWN_COMMAND.getLogMessage(command));
    }

    private void setCommand(String command) {
        assert command != null;
        this.command = command;
    }
}
