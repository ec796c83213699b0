/*
 * Reads one integration service's XML configuration from a Reader and exposes its settings through
 * the ServiceConfigFile getters. The constructor builds a SAX reader that validates against the
 * service schema only when that schema file exists on disk, parses the document, and binds the
 * "ape" prefix so the XPath constants can address the elements. It then calls the private setters
 * once each, in a fixed order, to copy each value into a field. Optional elements fall back to
 * defaults. After construction nothing changes the fields, and the list fields are wrapped as
 * unmodifiable.
 */
package com.telviro.integrationagent.config.xml;

import com.telviro.integrationagent.Namespaces;
import com.telviro.integrationagent.Schemas;
import com.telviro.integrationagent.apxml.APXMLToken;
import com.telviro.integrationagent.config.Constants;
import com.telviro.integrationagent.config.ConstantsImpl;
import com.telviro.integrationagent.config.DataMap;
import com.telviro.integrationagent.config.DataMapImpl;
import com.telviro.integrationagent.config.ServiceConfigFile;
import com.telviro.integrationagent.exceptions.AgentRuntimeException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.exceptions.XercesNotFoundException;
import com.telviro.integrationagent.security.EncryptionUtils;

import java.io.File;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Implementation of the access to {@link Service Service} configuration file.
 */
public class ServiceConfigFileImpl implements ServiceConfigFile 
{
    private static final Logger LOGGER = Logger.getLogger(ServiceConfigFileImpl.class);
    
    //default number of threads in the normal priority thread pool.
    private static final int DEFAULT_NORMAL_PRIORITY_THREAD_COUNT = 1;
    
    //default number of threads in the high priority thread pool.
    private static final int DEFAULT_HIGH_PRIORITY_THREAD_COUNT = 1;
    
    //default optimization level for ECMAScript engine.
    private static final int DEFAULT_SCRIPT_OPTIMIZATION_LEVEL = 9;

    /**
     * Level stored when the optimization element reads "debug" in any letter case;
     * setOptimizationLevel also switches debugEnabled on in that case.
     */
    private static final int DEBUG_SCRIPT_OPTIMIZATION_LEVEL = -1;

    /**
     * Xerces feature that turns on XML Schema validation; it only matters together with a
     * validating SAXReader.
     */
    private static final String VALIDATION_FEATURE = 
        "http://apache.org/xml/features/validation/schema";
        
    /**
     * Xerces property whose value pairs a namespace URI and a schema location, separated by one
     * space, as built in the constructor.
     */
    private static final String SCHEMA_PROPERTY = 
        "http://apache.org/xml/properties/schema/external-schemaLocation";

    /**
     * Prefix bound on the root element in the constructor; every "ape:" step in the XPath
     * constants below depends on that binding.
     */
    private static final String NAMESPACE_PREFIX = "ape";

    private static final String DOMAIN_XPATH = 
        "/ape:integration-service/ape:domain";
    private static final String NAME_XPATH = 
        "/ape:integration-service/ape:name";
    private static final String CLIENTS_XPATH = 
        "/ape:integration-service/ape:clients";
    private static final String CLIENTS_CLIENTS_XPATH = 
        "/ape:integration-service/ape:clients/ape:client";
    private static final String INITIAL_STATE_XPATH = 
        "/ape:integration-service/ape:initial-state";
    private static final String SCRIPT_FILE_XPATH = 
        "/ape:integration-service/ape:script/ape:file";
    
    private static final String DEBUG_ENABLED_XPATH = 
        "/ape:integration-service/ape:script/ape:debug-enabled";

    private static final String SCRIPT_OPTIMIZATION_XPATH = 
        "/ape:integration-service/ape:script/ape:optimization";
    
    private static final String JAVACLIENT_FILE_XPATH = 
        "/ape:integration-service/ape:javaclient/ape:file";
    private static final String CLASSPATH_PATHS_XPATH = 
        "/ape:integration-service/ape:classpath/ape:path";
    private static final String DATAMAP_XPATH = 
        "/ape:integration-service/ape:mapped-input";
    
    private static final String CONSTANTS_XPATH = 
        "/ape:integration-service/ape:constants/ape:constant";
    private static final String ENCRYPTED_CONSTANTS_XPATH = 
        "/ape:integration-service/ape:constants/ape:encrypted-constant";
     
    /**
     * Relative to a constant element, these select its name, type and overwrite attributes, and
     * for an encrypted constant its nested file element.
     */
    private static final String CONSTANT_NAME_XPATH = "@name";
    private static final String CONSTANT_TYPE_XPATH =  "@type";
    private static final String CONSTANT_OVERWRITE_XPATH = "@overwrite";
    private static final String ENCRYPTED_CONSTANT_FILE_XPATH = "ape:file";
    
    private static final String NORMAL_PRIORITY_THREAD_COUNT_XPATH = 
        "/ape:integration-service/ape:concurrency/ape:normal-priority-thread-count";
    
    private static final String HIGH_PRIORITY_THREAD_COUNT_XPATH = 
        "/ape:integration-service/ape:concurrency/ape:high-priority-thread-count";
    
    private static final String INTERFACE_CLASS_XPATH = 
        "/ape:integration-service/ape:interface/@class";
    private static final String INTERFACE_STYLE_XPATH = 
        "/ape:integration-service/ape:interface/@style";
    private static final String INTERFACE_USE_XPATH = 
        "/ape:integration-service/ape:interface/@use";
    private static final String IMPLEMENTATION_CLASS_XPATH = 
        "/ape:integration-service/ape:implementation/@class";

    private static final String ASYNC_EXECUTION_XPATH = 
        "/ape:integration-service/ape:async-execution";
    
    private String domain;
    private String name;
    /**
     * Null when the document has no clients element, so getClients returns null in that case
     * rather than an empty iterator.
     */
    private List<String> clients;
    private String initialState;
    private String scriptPath;
    private String javaClientPath;
    private List<String> classpathPaths;
    private String interfaceClass;
    private String interfaceStyle;
    private String interfaceUse;
    private String implementationClass;
    private DataMap dataMap;
    private Constants constants;
    /**
     * Both thread counts are set by the constructor from the document, or to 1 when the element is
     * absent; nothing here checks the range beyond the getter assertions.
     */
    private int normalPriorityThreadCount;
    private int highPriorityThreadCount;
    /**
     * These three initializers are the values kept when the matching elements are absent. The
     * optimization level has no else branch in its setter, so its initializer of 9 is the real
     * default.
     */
    private boolean debugEnabled = false;
    private int scriptOptimizationLevel = DEFAULT_SCRIPT_OPTIMIZATION_LEVEL;
    private boolean asyncExecution = false;
    
    /**
     * Constructor.
     * 
     * @param in a reader for a configuration file.
     * @throws DocumentException if the configuration file cannot be read.
     * @throws NullArgumentException if <code>in</code> is <code>null</code>.
     */
    public ServiceConfigFileImpl(Reader in) throws DocumentException
    {
        // A null reader is rejected before any parser is built.
        if(in == null)
            throw new NullArgumentException("in");
        
        SAXReader reader = null;
        
        try
        {
            // The schema URI is passed to java.io.File, so it is treated as a local path when
            // checking whether validation is possible.
            String uri = Schemas.SERVICE_CONFIG_SCHEMA.getUri();
            
            //If the schema is not present - there is no check.
            if(new File(uri).exists())
            {
                //the parser needs the schema file path
                reader = new SAXReader(true);    
                // With the schema present, the constructor makes a validating reader, turns on
                // schema validation, and names the schema's location for the Telviro namespace.
                reader.setFeature(VALIDATION_FEATURE, true);
                // Example: a namespace N and a schema path P give the property value "N P".
                reader.setProperty(SCHEMA_PROPERTY, 
                    Namespaces.TELVIRO_FILE_SCHEMA.getNamespace() + " " + uri);
            }
            else
            {
                // Without the schema the document is still parsed, just not checked, so a
                // malformed file is caught only by the XPath reads below.
                LOGGER.warn("Could not validate the configuration file due to missing " + uri + " file");
                reader = new SAXReader(false);
            }

            //external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Both the validating and the non-validating reader get these two settings, so entity
            // references that point to external files or URLs are not loaded into the document.
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(SAXException ex)
        {
            // SAXReader.setFeature and setProperty throw SAXException when the underlying XML
            // reader does not recognize a feature or property, which is reported here as a missing
            // Xerces parser.
            throw new XercesNotFoundException(ex);
        }

        //The xPath of document has \integration-service\ on top and namespace must have prefix "ape".
        Document doc = reader.read(in);
        // The namespace declaration must be added before any selectSingleNode call; without it the
        // "ape:" prefixes in the XPaths would not resolve to the schema namespace.
        doc.getRootElement().add(DocumentHelper.createNamespace(
            NAMESPACE_PREFIX, Namespaces.TELVIRO_FILE_SCHEMA.getNamespace()));
        
        // Domain, name, initial state and script file are read with getText on the result of
        // selectSingleNode without a null check, so a document missing any of them makes the
        // constructor throw a NullPointerException.
        setDomain(doc.selectSingleNode(DOMAIN_XPATH).getText());
        setName(doc.selectSingleNode(NAME_XPATH).getText());
        // Clients are read only when the clients element exists; an empty clients element gives an
        // empty list, while no element leaves the field null.
        if (doc.selectSingleNode(CLIENTS_XPATH) != null){
            setClients(doc.selectNodes(CLIENTS_CLIENTS_XPATH));
        }
        setInitialState(doc.selectSingleNode(INITIAL_STATE_XPATH).getText());
        setScriptPath(doc.selectSingleNode(SCRIPT_FILE_XPATH).getText());
        // setDebugEnabled must run before setOptimizationLevel. It writes false when its element
        // is absent, so if it ran later it would undo the debug flag that an optimization value of
        // "debug" sets.
        setDebugEnabled(doc.selectSingleNode(DEBUG_ENABLED_XPATH));
        setAsyncExecution(doc.selectSingleNode(ASYNC_EXECUTION_XPATH));
        setOptimizationLevel(doc.selectSingleNode(SCRIPT_OPTIMIZATION_XPATH));
        setClasspathPaths(doc.selectNodes(CLASSPATH_PATHS_XPATH));
        setDataMap(doc.selectSingleNode(DATAMAP_XPATH));
        // Plain constants must be loaded first. setConstants creates the ConstantsImpl that
        // setEncryptedConstants then casts and adds to, so encrypted constants go into the same
        // collection.
        setConstants(doc.selectNodes(CONSTANTS_XPATH));
        setEncryptedConstants(doc.selectNodes(ENCRYPTED_CONSTANTS_XPATH));
        // The java client element is optional; when it is absent javaClientPath stays null and its
        // getter returns null.
        if (doc.selectSingleNode(JAVACLIENT_FILE_XPATH) != null){
            setJavaClientPath(doc.selectSingleNode(JAVACLIENT_FILE_XPATH).getText());
        }
        setNormalPriorityThreadCount(
            doc.selectSingleNode(NORMAL_PRIORITY_THREAD_COUNT_XPATH));
        setHighPriorityThreadCount(
            doc.selectSingleNode(HIGH_PRIORITY_THREAD_COUNT_XPATH));
        // The interface element is keyed on its class attribute. When class is present, style and
        // use are read without a null check, so all three attributes have to be present together.
        if (doc.selectSingleNode(INTERFACE_CLASS_XPATH) != null) {
            setInterfaceClass(doc.selectSingleNode(INTERFACE_CLASS_XPATH).getText());
            setInterfaceStyle(doc.selectSingleNode(INTERFACE_STYLE_XPATH).getText());
            setInterfaceUse(doc.selectSingleNode(INTERFACE_USE_XPATH).getText());
        }
        if (doc.selectSingleNode(IMPLEMENTATION_CLASS_XPATH) != null) {
            setImplementationClass(doc.selectSingleNode(IMPLEMENTATION_CLASS_XPATH).getText());
        }
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getDomain()
     */
    @Override
    public String getDomain()
    {
        // Domain, name, initial state and script path each throw UnsetEntityException when their
        // field is null instead of returning null.
        if(domain == null)
            throw new UnsetEntityException("domain");
        
        return domain;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getName()
     */
    @Override
    public String getName()
    {
        if(name == null)
            throw new UnsetEntityException("name");
        
        return name;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getClients()
     */
    @Override
    public Iterator<String> getClients()
    {
        if (clients != null)
        {
            // The list was wrapped by Collections.unmodifiableList, so remove on this iterator
            // throws UnsupportedOperationException.
            return clients.iterator();
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getInitialState()
     */
    @Override
    public String getInitialState()
    {
        if(initialState == null)
            throw new UnsetEntityException("initialState");
        
        return initialState;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getScriptPath()
     */
    @Override
    public String getScriptPath()
    {
        if(scriptPath == null)
            throw new UnsetEntityException("scriptPath");
        
        return scriptPath;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getJavaClientPath()
     */
    @Override
    public String getJavaClientPath()
    {
        return javaClientPath;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getClasspathPaths()
     */
    @Override
    public Iterator<String> getClasspathPaths()
    {
        // Unlike getClients, this has no null guard; it relies on the constructor always calling
        // setClasspathPaths, which stores an empty list when no path elements exist.
        return classpathPaths.iterator();
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getInterfaceClass()
     */
    @Override
    public String getInterfaceClass() {
        return interfaceClass;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getInterfaceStyle()
     */
    @Override
    public String getInterfaceStyle() {
        return interfaceStyle;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getInterfaceUse()
     */
    @Override
    public String getInterfaceUse() {
        return interfaceUse;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getImplementationClass()
     */
    @Override
    public String getImplementationClass() {
        return implementationClass;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getDataMap()
     */
    @Override
    public DataMap getDataMap()
    {
        return dataMap;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getConstants()
     */
    @Override
    public Constants getConstants()
    {
        return constants;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getNormalPriorityThreadCount()
     */
    @Override
    public int getNormalPriorityThreadCount()
    {
        // Active only when assertions are enabled with -ea; otherwise a zero or negative count
        // from the document is returned unchanged.
        assert normalPriorityThreadCount > 0;
        return normalPriorityThreadCount;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#isDebugEnabled()
     */
    @Override
    public boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#isAsyncExecution()
     */
    @Override
    public boolean isAsyncExecution()
    {
        return asyncExecution;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getOptimizationLevel()
     */
    @Override
    public int getOptimizationLevel() {
        // Returns 9 when the element is absent, -1 for "debug", or else the parsed integer.
        // Example: text "3" gives 3.
        return scriptOptimizationLevel;
    }
    
    /* (non-Javadoc)
     * @see com.telviro.integrationagent.config.ServiceConfigFile#getHighPriorityThreadCount()
     */
    @Override
    public int getHighPriorityThreadCount()
    {
        assert highPriorityThreadCount > 0;
        return highPriorityThreadCount;
    }
    
    private void setDomain(String domain)
    {
        // The setters check their arguments with assert only, so with assertions disabled a blank
        // value is stored as is.
        assert domain != null;
        assert domain.trim().length() > 0;
        
        this.domain = domain;
    }
    
    private void setName(String name)
    {
        assert name != null;
        assert name.trim().length() > 0;
        
        this.name = name;
    }
    
    /**
     * Raw List, because dom4j selectNodes returns an untyped list. The cast of its iterator to
     * Iterator<Node> is unchecked.
     */
    private void setClients(List nodes)
    {
        assert nodes != null;
        
        this.clients = new ArrayList<String>();
        
        for (Iterator<Node> i = (Iterator<Node>)nodes.iterator(); i.hasNext();)
        {
            Node node = i.next();
            // Each client text must be non-blank after trimming, but the untrimmed text is what
            // gets stored.
            assert node.getText() != null;
            assert node.getText().trim().length() > 0;
            
            this.clients.add(node.getText());
        }
        
        // Rebinding the field to an unmodifiable view keeps getClients callers from changing the
        // list.
        this.clients = Collections.unmodifiableList(this.clients);
    }
    
    private void setInitialState(String initialState)
    {
        assert initialState != null;
        assert initialState.trim().length() > 0;
        
        this.initialState = initialState;
    }
    
    private void setScriptPath(String scriptPath)
    {
        assert scriptPath != null;
        assert scriptPath.trim().length() > 0;
        
        this.scriptPath = scriptPath;
    }
    
    private void setJavaClientPath(String javaClientPath)
    {
        // Stricter than the other setters: the path must be non-empty and have no leading or
        // trailing whitespace. Example: " lib/client.jar" fails the third assertion, since
        // trimming changes its length.
        assert javaClientPath != null;
        assert javaClientPath.length() > 0;
        assert javaClientPath.trim().length() == javaClientPath.length();
        
        this.javaClientPath = javaClientPath;
    }
    
    private void setClasspathPaths(List nodes)
    {
        assert nodes != null;
        
        classpathPaths = new ArrayList<String>();
        
        for(Iterator<Node> i = (Iterator<Node>)nodes.iterator(); i.hasNext();)
        {
            Node node = i.next();
            assert node.getText() != null;
            assert node.getText().trim().length() > 0;
            
            // Paths keep document order and duplicates, because each node's text is appended to
            // the list as it is read.
            classpathPaths.add(node.getText());
        }
        
        classpathPaths = Collections.unmodifiableList(classpathPaths);
    }
    
    /**
     * A present mapped-input element is handed whole to DataMapImpl to interpret. Absent, the
     * field is null and getDataMap returns null.
     */
    private void setDataMap(Node node)
    {
        if(node != null)
        {
            dataMap = new DataMapImpl(node);
        }
        else
        {
            dataMap = null;
        }
    }
    
    private void setConstants(List nodes)
    {
        assert nodes != null;
        
        // Built fresh on every call and assigned to the field only after the loop, so the field is
        // never left holding a partly filled collection.
        ConstantsImpl constants = new ConstantsImpl();
        
        for(Iterator<Node> i = (Iterator<Node>)nodes.iterator(); i.hasNext();)
        {
            Node node = i.next();
            Node nameNode = node.selectSingleNode(CONSTANT_NAME_XPATH);
            Node typeNode = node.selectSingleNode(CONSTANT_TYPE_XPATH);
            Node overwriteNode = node.selectSingleNode(CONSTANT_OVERWRITE_XPATH);
            
            // The value is the constant element's own text, not trimmed. Type defaults to AUTO and
            // overwrite to false when their attributes are missing.
            constants.setConst(getConstantName(nameNode), getConstantValue(node),
                getConstantType(typeNode), getConstantOverwrite(overwriteNode));
        }
        
        this.constants = constants;
    }

    private void setEncryptedConstants(List nodes)
    {
        assert nodes != null;
        
        // These assertions state the call-order precondition: setConstants has already stored a
        // ConstantsImpl in the field.
        assert constants != null;
        assert constants instanceof ConstantsImpl;
        
        // The local variable shadows the field on purpose so that the cast happens only once.
        // Entries are added to the object the field already holds.
        ConstantsImpl constants = (ConstantsImpl)this.constants;
        
        for(Iterator<Node> i = (Iterator<Node>)nodes.iterator(); i.hasNext();)
        {
            Node node = i.next();
            Node nameNode = node.selectSingleNode(CONSTANT_NAME_XPATH);
            Node typeNode = node.selectSingleNode(CONSTANT_TYPE_XPATH);
            Node overwriteNode = node.selectSingleNode(CONSTANT_OVERWRITE_XPATH);
            Node fileNode = node.selectSingleNode(ENCRYPTED_CONSTANT_FILE_XPATH);
            
            // Same attribute handling as setConstants, but the value comes from decrypting the
            // file named by the nested file element instead of the element text.
            constants.setConst(getConstantName(nameNode), getEncryptedConstantValue(fileNode),
                getConstantType(typeNode), getConstantOverwrite(overwriteNode));
        }
    }

    private String getConstantName(Node nameNode)
    {
        assert nameNode != null;
        // Only the trimmed text must be non-empty; the returned name keeps any surrounding
        // whitespace.
        assert nameNode.getText().trim().length() > 0;

        return nameNode.getText();
    }

    private APXMLToken.Type getConstantType(Node typeNode)
    {
        if(typeNode == null)
            return APXMLToken.Type.AUTO;
        
        // Trimmed and upper-cased before the enum lookup. Example: " auto " becomes "AUTO" and
        // maps to APXMLToken.Type.AUTO. A name that matches no enum constant makes valueOf throw
        // IllegalArgumentException.
        String type = typeNode.getText().trim().toUpperCase();
        return APXMLToken.Type.valueOf(type);
    }

    private boolean getConstantOverwrite(Node overwriteNode)
    {
        if(overwriteNode == null)
            return false;
        
        String overwrite = overwriteNode.getText().trim();
        // Boolean.valueOf is true only for "true" in any letter case. Example: "TRUE" gives true,
        // while "yes" or "1" give false.
        return Boolean.valueOf(overwrite);
    }
    
    private String getConstantValue(Node constantNode)
    {
        assert constantNode != null;

        // For an element, dom4j getText returns its text content as is, so whitespace and line
        // breaks inside the constant are kept.
        return constantNode.getText();
    }

    private String getEncryptedConstantValue(Node fileNode)
    {
        assert fileNode != null;

        try
        {
            // Any failure, including a missing file or a decryption error, fails the service
            // configuration, which is then logged and not started, rather than run with a
            // wrong value.
            return EncryptionUtils.decrypt(new File(fileNode.getText()));
        }
        catch(Exception ex)
        {
            // The original exception is kept as the cause, and the file path is put in the message
            // to identify which constant failed.
            throw new AgentRuntimeException("Could not decrypt the encrypted constant file " + fileNode.getText(), ex);
        }
    }

    private void setInterfaceClass(String interfaceClass)
    {
        assert interfaceClass != null;
        assert interfaceClass.trim().length() > 0;

        this.interfaceClass = interfaceClass;
    }
    
    private void setInterfaceStyle(String interfaceStyle)
    {
        assert interfaceStyle != null;
        assert interfaceStyle.trim().length() > 0;

        this.interfaceStyle = interfaceStyle;
    }
    
    private void setInterfaceUse(String interfaceUse)
    {
        assert interfaceUse != null;
        assert interfaceUse.trim().length() > 0;

        this.interfaceUse = interfaceUse;
    }

    private void setImplementationClass(String implementationClass)
    {
        assert implementationClass != null;
        assert implementationClass.trim().length() > 0;

        this.implementationClass = implementationClass;
    }

    private void setNormalPriorityThreadCount(Node node)
    {
        if(node != null)
        {
            // Integer.parseInt does not trim, so text such as " 4" or "four" throws
            // NumberFormatException out of the constructor. Example: "4" gives 4.
            normalPriorityThreadCount = Integer.parseInt(node.getText());
        }
        else
        {
            normalPriorityThreadCount = DEFAULT_NORMAL_PRIORITY_THREAD_COUNT;
        }
    }
    
    private void setHighPriorityThreadCount(Node node)
    {
        if(node != null)
        {
            highPriorityThreadCount = Integer.parseInt(node.getText());
        }
        else
        {
            highPriorityThreadCount = DEFAULT_HIGH_PRIORITY_THREAD_COUNT;
        }
    }
    
    private void setDebugEnabled(Node node)
    {
        if(node != null)
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // including an empty element, gives false.
            debugEnabled = Boolean.parseBoolean(node.getText());
        }
        else
        {
            debugEnabled = false;
        }
    }

    private void setAsyncExecution(Node node)
    {
        if(node != null)
        {
            // Same parsing as the debug flag: "True" turns asynchronous execution on, and "on" or
            // "1" leave it off.
            asyncExecution = Boolean.parseBoolean(node.getText());
        }
        else
        {
            asyncExecution = false;
        }
    }
    
    private void setOptimizationLevel(Node node)
    {
        if(node != null)
        {
            // "DEBUG" and "Debug" both match this check. The check uses the untrimmed text, so "
            // debug" falls through to parseInt and throws NumberFormatException.
            if(node.getText().equalsIgnoreCase("debug"))
            {
                scriptOptimizationLevel = DEBUG_SCRIPT_OPTIMIZATION_LEVEL;
                // Turning debug on here is why this setter has to run after setDebugEnabled;
                // running the other way round would let a missing debug-enabled element reset the
                // flag.
                debugEnabled = true;
            }
            else {
                // Any integer is accepted here with no range check. Example: "0" stores 0, and a
                // negative value such as "-1" is stored the same as the debug level.
                scriptOptimizationLevel = Integer.parseInt(node.getText());
            }
        }
    }

    // This method will return a path to the location passed in as
    // a parameter. The location passed in can be relative to the classpath or
    //  a file system path, for example. It returns the original path if the
    //  file exists, otherwise the decoded path of the classpath resource.
    private String getFilePath(String fileName)
    {
        // Try to see if the file exists
        if (new File(fileName).exists()) {
            return fileName;
        }
        
        // If the file doesn't exist, try the classpath. Note that if 
        // getClassLoader().getResource(fileName) fails, it will return null
        URL resource = getClass().getClassLoader().getResource(fileName);
        try {
            return URLDecoder.decode(resource.getFile(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //UTF-8 should be supported by the JVM always
            throw new RuntimeException("JVM does not support UTF-8");
        }
    }
}
