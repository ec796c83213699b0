package com.telviro.integrationagent.config;

import com.telviro.integrationagent.GenericService;
import com.telviro.integrationagent.GenericServiceWS;
import com.telviro.integrationagent.Namespaces;
import com.telviro.integrationagent.exceptions.APJCIntegrationConfigException;
import com.telviro.integrationagent.exceptions.ClassLoaderCreationException;
import com.telviro.integrationagent.exceptions.ImplementationCreationException;
import com.telviro.integrationagent.exceptions.InterfaceCreationException;
import com.telviro.integrationagent.exceptions.InvalidKeyValueException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ScriptCreationException;
import com.telviro.integrationagent.script.JavaScript;
import com.telviro.integrationagent.script.Script;
import com.telviro.integrationagent.services.RuntimeState;
import com.telviro.integrationagent.services.ServiceUtils;
import com.telviro.integrationagent.util.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.log4j.Logger;

/**
 * Builds the configuration of one Integration Service from its parsed file. Relative paths in
 * the file (script, class path, JavaClient integration XML) are resolved against the directory
 * of the file. The script, class loader and JavaClient integration XML are created once and
 * kept; the constructor creates every part once to decide whether the service is valid.
 */
public class ServiceConfigImpl implements ServiceConfig {

    private static final Logger LOGGER = Logger.getLogger(ServiceConfigImpl.class);

    /**
     * Names of the Mule component properties that the Axis transport reads.
     */
    private static final String SERVICE_INTERFACES_PROPERTY = "serviceInterfaces";
    private static final String STYLE_PROPERTY = "style";
    private static final String USE_PROPERTY = "use";
    private static final String SERVICE_NAMESPACE_PROPERTY = "serviceNamespace";

    /**
     * GenericServiceWS methods take and return a whole Document, which Axis serves in message
     * style.
     */
    private static final String GENERIC_SERVICE_STYLE = "message";
    private static final String GENERIC_SERVICE_USE = "literal";

    private ServiceConfigFile file;
    private File baseDir;
    private URI location;
    private long timeout;
    private String id;
    private RuntimeState initialState;
    private Set<ClientType> clients;
    private boolean valid;

    private Script script;
    private ClassLoader classLoader;
    private APJCIntegrationConfig apjcIntegrationConfig;

    /**
     * Create a ServiceConfig from the specified service configuration file.
     *
     * @param file     the parsed service configuration file
     * @param baseDir  the directory to which relative paths in the file are rebased
     * @param location the location of the service configuration file
     * @param timeout  the request timeout in milliseconds
     * @throws NullArgumentException    if file, baseDir or location is null
     * @throws IllegalArgumentException if the initial state or a client is unknown, or the
     *                                  domain or name cannot form a service id
     */
    public ServiceConfigImpl(ServiceConfigFile file, File baseDir, URI location, long timeout) {

        if (file == null)
            throw new NullArgumentException("file");
        if (baseDir == null)
            throw new NullArgumentException("baseDir");
        if (location == null)
            throw new NullArgumentException("location");

        this.file = file;
        // FileUtils.resolve needs an absolute base.
        this.baseDir = baseDir.getAbsoluteFile();
        this.location = location;
        this.timeout = timeout;
        this.id = ServiceUtils.getId(file.getDomain(), file.getName());
        this.initialState = RuntimeState.fromString(file.getInitialState());
        setClients(file.getClients());
        // Must run last, since it uses everything set above.
        this.valid = validate();
    }

    /**
     * @inheritDoc
     */

    public String getId() {
        return id;
    }

    /**
     * @inheritDoc
     */

    public String getDomain() {
        return file.getDomain();
    }

    /**
     * @inheritDoc
     */

    public String getName() {
        return file.getName();
    }

    /**
     * @inheritDoc
     */

    public URI getLocation() {
        return location;
    }

    /**
     * @inheritDoc
     */

    public File getBaseDir() {
        return baseDir;
    }

    /**
     * @inheritDoc
     */

    public boolean isValid() {
        return valid;
    }

    /**
     * @inheritDoc
     */

    public RuntimeState getInitialState() {
        return initialState;
    }

    /**
     * @inheritDoc
     */

    public Set<ClientType> getClients() {
        return clients;
    }

    /**
     * @inheritDoc
     */

    public long getTimeout() {
        return timeout;
    }

    /**
     * @inheritDoc
     */

    public boolean isAsyncExecution() {
        return file.isAsyncExecution();
    }

    /**
     * @inheritDoc
     */

    public boolean isLegacy() {
        return file.getJavaClientPath() != null;
    }

    /**
     * @inheritDoc
     */

    public int getNormalPriorityThreadCount() {
        return file.getNormalPriorityThreadCount();
    }

    /**
     * @inheritDoc
     */

    public int getHighPriorityThreadCount() {
        return file.getHighPriorityThreadCount();
    }

    /**
     * @inheritDoc
     */

    public DataMap getDataMap() {
        return file.getDataMap();
    }

    /**
     * @inheritDoc
     */

    public Constants getConstants() {
        return file.getConstants();
    }

    /**
     * @inheritDoc
     */

    public synchronized Script getScript() throws ScriptCreationException {
        if (script == null) {
            try {
                File scriptFile = FileUtils.resolve(file.getScriptPath(), baseDir, FileUtils.ExistenceType.FILE);
                Reader in = new FileReader(scriptFile);
                try {
                    script = new JavaScript(in, scriptFile.getPath(), file);
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                throw new ScriptCreationException(getDomain(), getName(), ex);
            }
        }
        return script;
    }

    /**
     * @inheritDoc
     */

    public synchronized ClassLoader getClassLoader() throws ClassLoaderCreationException {
        if (classLoader == null) {
            try {
                List<URL> urls = new ArrayList<URL>();
                for (Iterator<String> iter = file.getClasspathPaths(); iter.hasNext();) {
                    // A path is a jar file or a class directory.
                    urls.add(FileUtils.resolve(iter.next(), baseDir, FileUtils.ExistenceType.EITHER).toURI().toURL());
                }
                classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), getClass().getClassLoader());
            } catch (Exception ex) {
                throw new ClassLoaderCreationException(getDomain(), getName(), ex);
            }
        }
        return classLoader;
    }

    /**
     * @inheritDoc
     */

    public synchronized APJCIntegrationConfig getAPJCIntegrationConfig() throws APJCIntegrationConfigException {
        if (apjcIntegrationConfig == null && isLegacy()) {
            try {
                File javaClientFile = FileUtils.resolve(file.getJavaClientPath(), baseDir, FileUtils.ExistenceType.FILE);
                Reader in = new FileReader(javaClientFile);
                try {
                    apjcIntegrationConfig = new APJCIntegrationConfig(in);
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                throw new APJCIntegrationConfigException(getDomain(), getName(), file.getJavaClientPath(), ex);
            }
        }
        return apjcIntegrationConfig;
    }

    /**
     * @inheritDoc
     */

    public Object getImplementation() throws ImplementationCreationException {
        if (file.getImplementationClass() == null)
            return new GenericService();

        try {
            return Class.forName(file.getImplementationClass(), true, getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new ImplementationCreationException(getDomain(), getName(), ex);
        }
    }

    /**
     * @inheritDoc
     */

    public Map<String, ?> getComponentProperties() throws InterfaceCreationException, InvalidKeyValueException {
        Map<String, Object> props = new HashMap<String, Object>();

        if (file.getInterfaceClass() == null) {
            props.put(SERVICE_INTERFACES_PROPERTY, Collections.singletonList(GenericServiceWS.class.getName()));
            props.put(STYLE_PROPERTY, GENERIC_SERVICE_STYLE);
            props.put(USE_PROPERTY, GENERIC_SERVICE_USE);
            props.put(SERVICE_NAMESPACE_PROPERTY, Namespaces.TELVIRO_WEBSERVICE_SCHEMA.getNamespace());
            return props;
        }

        try {
            Class.forName(file.getInterfaceClass(), false, getClassLoader());
        } catch (Exception ex) {
            throw new InterfaceCreationException(getDomain(), getName(), ex);
        }
        // Axis refuses values it does not know when the service starts; they are caught here.
        if (Style.getStyle(file.getInterfaceStyle()) == null)
            throw new InvalidKeyValueException(STYLE_PROPERTY, file.getInterfaceStyle());
        if (Use.getUse(file.getInterfaceUse()) == null)
            throw new InvalidKeyValueException(USE_PROPERTY, file.getInterfaceUse());

        props.put(SERVICE_INTERFACES_PROPERTY, Collections.singletonList(file.getInterfaceClass()));
        props.put(STYLE_PROPERTY, file.getInterfaceStyle());
        props.put(USE_PROPERTY, file.getInterfaceUse());
        return props;
    }

    /**
     * A missing clients element offers the service to every client type.
     */

    private void setClients(Iterator<String> iter) {
        if (iter == null) {
            clients = Collections.unmodifiableSet(EnumSet.allOf(ClientType.class));
            return;
        }

        Set<ClientType> set = EnumSet.noneOf(ClientType.class);
        while (iter.hasNext()) {
            set.add(ClientType.valueOf(iter.next().trim()));
        }
        clients = Collections.unmodifiableSet(set);
    }

    /**
     * Creates every part of the service once. A part that fails is logged with its cause, and
     * the service is then invalid.
     *
     * @return true if the service can be deployed
     */

    private boolean validate() {
        if (!getInitialState().isValidInitialState()) {
            LOGGER.error(LogMessages.SERVICE_CONFIG_BAD_INITIAL_STATE.getLogMessage(getDomain(), getName(), getInitialState()));
            return false;
        }
        try {
            getScript();
            getClassLoader();
            getAPJCIntegrationConfig();
            getImplementation();
            getComponentProperties();
        } catch (Exception ex) {
            LOGGER.error(LogMessages.SERVICE_CONFIG_INVALID.getLogMessage(getDomain(), getName(), getLocation()), ex);
            return false;
        }
        return true;
    }
}
