package com.telviro.integrationagent.cli;

/**
 * A list of exit codes for the Integration Agent Admin CLI.
 */
public enum ExitCodes {
    /** code returned for successfully completed operations */
    SUCCESS(0),
    /** code returned from a successful operation when no requests are pending */
    SUCCESS_NO_PENDING(0),
    /** code returned from a successful operation when requests are still pending */
    SUCCESS_PENDING(30),
    /** code returned for invalid arguments */
    INVALID_ARGUMENTS(35),
    /** code returned for configuration exceptions */
    CONFIG_EXCEPTION(40),
    /** code returned for invocation exceptions */
    INVOCATION_EXCEPTION(45);

    /**
     * SUCCESS and SUCCESS_NO_PENDING share the code 0, so a caller cannot tell them apart from the
     * exit code. Only SUCCESS_PENDING (30) signals queued requests.
     */
    private int exitCode;

    private ExitCodes(int exitCode) {
        setExitCode(exitCode);
    }

    /**
     * This value is what the process returns to the shell.
     */
    public int getExitCode() {
        return exitCode;
    }

    private void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }
}
