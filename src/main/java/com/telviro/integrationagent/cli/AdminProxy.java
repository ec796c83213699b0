/*
 * Declares the admin operations the command-line utility dispatches to; each returns an int that
 * AdminCli passes straight to System.exit as the exit code.
 */
package com.telviro.integrationagent.cli;

/**
 * Executes admin functionality.
 *
 */
public interface AdminProxy {

    public int getStatus() throws Exception;

    public int displaySettings() throws Exception;

    public int purge(String domain, String name) throws Exception;

    /**
     * AdminCli calls this instead of purge when the service argument is ALL with no instance name;
     * each other ...All method pairs the same way.
     */
    public int purgeAll() throws Exception;

    public int suspend(String domain, String name) throws Exception;

    public int suspendAll() throws Exception;

    public int suspendNow(String domain, String name) throws Exception;

    public int suspendAllNow() throws Exception;

    public int resume(String domain, String name) throws Exception;

    public int resumeAll() throws Exception;

    public int reload(String domain, String name) throws Exception;

    public int reloadAll() throws Exception;

}
