package com.telviro.integrationagent.config;

import java.util.Iterator;

/**
 * Represents a parsed Integration Service configuration file.
 * 
 * XPath mapping:
 *     root -> integration-service
 *     . -> domain, name, initial-state and the script file are required
 *     . -> paths are given as written in the file, relative to its directory
 */
public interface ServiceConfigFile
{
    public String getDomain();
    public String getName();
    /**
     * The client names as written, or <code>null</code> when the file has no clients element; an
     * empty clients element gives an empty iterator.
     */
    public Iterator<String> getClients();
    /**
     * Raw text; ServiceConfig exposes it as a RuntimeState.
     */
    public String getInitialState();
    public String getScriptPath();
    /**
     * The path of the legacy JavaClient integration XML, or <code>null</code> when the service
     * has none.
     */
    public String getJavaClientPath();
    public Iterator<String> getClasspathPaths();
    /**
     * The custom web-service interface class and its Axis style and use; all three are
     * <code>null</code> when the file has no interface element.
     */
    public String getInterfaceClass();
    public String getInterfaceStyle();
    public String getInterfaceUse();
    /**
     * <code>null</code> when the file has no implementation element.
     */
    public String getImplementationClass();
    /**
     * <code>null</code> when the file has no mapped-input element.
     */
    public DataMap getDataMap();
    public Constants getConstants();
    public int getNormalPriorityThreadCount();
    public int getHighPriorityThreadCount();
    public boolean isDebugEnabled();
    public boolean isAsyncExecution();
    /**
     * The Rhino optimization level; -1 when the script runs in debug mode.
     */
    public int getOptimizationLevel();
}
