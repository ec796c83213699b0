package com.telviro.integrationagent.config;

import com.telviro.integrationagent.exceptions.APJCIntegrationConfigException;
import com.telviro.integrationagent.exceptions.ClassLoaderCreationException;
import com.telviro.integrationagent.exceptions.ImplementationCreationException;
import com.telviro.integrationagent.exceptions.InterfaceCreationException;
import com.telviro.integrationagent.exceptions.InvalidKeyValueException;
import com.telviro.integrationagent.exceptions.ScriptCreationException;
import com.telviro.integrationagent.script.Script;
import com.telviro.integrationagent.services.RuntimeState;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * The configuration of one Integration Service, ready for use. ServiceConfigFile holds the same
 * settings as written in the file.
 */
public interface ServiceConfig
{
    /**
     * The clients a service is offered to, named in the clients element of its file.
     */
    public static enum ClientType
    {
        MG;
    }

    /**
     * The service id, as given by ServiceUtils.getId for the domain and name.
     */
    public String getId();
    public String getDomain();
    public String getName();
    /**
     * The location of the service configuration file.
     */
    public URI getLocation();
    /**
     * The directory against which the relative paths of the service are resolved.
     */
    public File getBaseDir();
    /**
     * False when a part of the service (script, class path, JavaClient integration XML,
     * interface, implementation or component properties) cannot be created, or the initial state
     * is not one a service may start in. An invalid service is deployed as a stub in the ERROR
     * state.
     */
    public boolean isValid();
    public RuntimeState getInitialState();
    /**
     * All client types when the file has no clients element.
     */
    public Set<ClientType> getClients();
    /**
     * The request timeout in milliseconds.
     */
    public long getTimeout();
    public boolean isAsyncExecution();
    /**
     * True when the service names a JavaClient integration XML; its APXML is then handled by the
     * BeanShell action scripts of that file instead of the JavaScript functions.
     */
    public boolean isLegacy();
    public int getNormalPriorityThreadCount();
    public int getHighPriorityThreadCount();
    /**
     * <code>null</code> when the file has no mapped-input element.
     */
    public DataMap getDataMap();
    public Constants getConstants();
    /**
     * The service script; the same instance on every call.
     */
    public Script getScript() throws ScriptCreationException;
    /**
     * The class loader of the service class path; the same instance on every call.
     */
    public ClassLoader getClassLoader() throws ClassLoaderCreationException;
    /**
     * The JavaClient integration XML, or <code>null</code> when the service is not legacy.
     */
    public APJCIntegrationConfig getAPJCIntegrationConfig() throws APJCIntegrationConfigException;
    /**
     * The object that serves the service's Mule component: a new instance of the implementation
     * class, or a new GenericService when the file names none.
     */
    public Object getImplementation() throws ImplementationCreationException;
    /**
     * The Mule component properties that tell Axis the service interfaces, style and use: the
     * custom interface with the file's style and use, or GenericServiceWS as message/literal.
     */
    public Map<String, ?> getComponentProperties() throws InterfaceCreationException, InvalidKeyValueException;
}
