package com.telviro.integrationagent.config;

import com.telviro.integrationagent.IntegrationAgentObject;
import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.apxml.APXMLToken.Type;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.Dom4jHelper;
import com.telviro.integrationagent.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class represents a config file mapped-input element. It performs a mapping from incoming data to an APXML message.
 */
public class DataMapImpl extends IntegrationAgentObject implements DataMap
{
    /**
     * Default value for the method attribute.
     */
    private static final String DEFAULT_METHOD = "Add";
    
    /**
     * Default value for the subclass attribute.
     */
    private static final String DEFAULT_SUBCLASS = "";
    
    /**
     * Name of mapped-input XML element.
     */
    private static final String MAPPED_INPUT = "mapped-input";
    
    /**
     * XPath to select the method attribute from the mapped-input.
     */
    private static final String METHOD_XPATH = "@method";
    
    /**
     * XPath to select the subclass attribute from the mapped-input.
     */
    private static final String SUBCLASS_XPATH = "@subclass";
    
    /**
     * XPath to select the parameter elements from the mapped-input.
     */
    private static final String PARAMETERS_XPATH = "ape:parameter";
    
    /**
     * XPath to select the parameter type the parameter element.
     */
    private static final String TYPE_XPATH = "@type";

    /**
     * String parameter value.
     */
    private static final String STRING_TYPE = "string";
    
    /**
     * Numeric parameter value.
     */
    private static final String NUMERIC_TYPE = "numeric";
    
    /**
     * Component of DataMapImpl that stores information regarding an individual parameter.
     */
    private class ParamElement
    {
        String name;
        Type type;
    }
    
    /**
     * APXML message method.
     */
    private String method;
    
    /**
     * APXML message subclass.
     */
    private String subclass;
    
    /**
     * List of params to add to the APXML message. The first param corresponds with the second input token, the second param
     * corresponds with the third input token, etc.
     */
    private List<ParamElement> params;

    /**
     * Creates a mapped-input with the default method ("Add"), subclass ("") and no properties. 
     */
    public DataMapImpl() 
    {
        setMethod(DEFAULT_METHOD);
        setSubclass(DEFAULT_SUBCLASS);
        setParams(new ArrayList<ParamElement>());
    }

    /**
     * Constructor. Uses the supplied XML to decorate the mapped-input object.
     * 
     * @param mappedInput The config file mapped-input element.
     * 
     * @throws IllegalArgumentException mappedInput is not a mapped-input element.
     * 
     * @throws NullArgumentException mappedInput is <code>null</code>
     */
    public DataMapImpl(Node mappedInput)
    {
        // Defaults are set first, so a mapped-input with no subclass attribute keeps the default
        // subclass. The method default is never kept here because parseMethod throws when the
        // attribute is missing.
        this();
        if (mappedInput == null)throw new NullArgumentException("node");
        
        // Only an Element named exactly "mapped-input" is accepted. Any other node, including a
        // non-element with that name, throws IllegalArgumentException.
        if ((mappedInput instanceof Element) && mappedInput.getName().equals(MAPPED_INPUT))
        {
            getLogger().debug(LogMessages.PARSING_MAPPED_INPUT.getLogMessage(Dom4jHelper.elementToString((Element)mappedInput)));
            
            parseMethod(mappedInput);
            parseSubclass(mappedInput);
            parseParams(mappedInput);
        }
        else
        {
            throw new IllegalArgumentException(LogMessages.NOT_MAPPED_INPUT.getLogMessage(mappedInput.getName()));
        }
    }
    
    /**
     * Sets the method field of the APXML message that will be generated. 
     * 
     * @param method the method for the APXML message.
     * 
     * @throws IllegalArgumentException <i>method</i> is <code>null</code> or empty.
     */
    public void setMethod(String method)
    {
        StringUtils.ensureNonEmpty("method", method);
        // Stored trimmed; the asserts in getMethod rely on this.
        this.method = method.trim();
    }
    
    /**
     * Sets the subclass field of the APXML message that will be generated.
     * 
     * @param subclass the subclass for the APXML message.
     */
    public void setSubclass(String subclass)
    {
        // getSubclass asserts the stored value is null or non-empty with no surrounding spaces, so
        // normalize must yield only those forms.
        this.subclass = StringUtils.normalize(subclass);
    }
    
    /**
     * Adds a parameter with the specified name to the APXML message. All parameter components must be added before the
     * APXML message is created.
     * 
     * @param name the parameter's name. Defines the name for this parameter during the APXML conversion.
     * 
     * @throws IllegalArgumentException if <i>name</i> is <code>null</code> or empty.
     */
    public void addParam(String name)
    {
        // Untyped parameters use Type.AUTO, the same as a config parameter with no type attribute.
        addParam(name, Type.AUTO);
    }
    
    /**
     * Adds a parameter with the specified name and type to the APXML message. All parameter components must be added before the
     * APXML message is created.
     *  
     * @param name the parameter's name. Defines the name for this parameter during the APXML conversion.
     *  
     * @param type the parameter's type. Defines the type for this parameter during the APXML conversion.
     * 
     * @throws IllegalArgumentException if <i>name</i> is <code>null</code> or empty.
     * 
     * @throws NullArgumentException if <i>type</i> is <code>null</code>.
     */
    public void addParam(String name, Type type)
    {
        StringUtils.ensureNonEmpty("name", name);
        if (type == null)throw new NullArgumentException("type");
        
        // parameters are lowercase with no spaces
        ParamElement elt = new ParamElement();
        // Duplicate names are not rejected: each call appends an entry, and in apply both fill the
        // same token, the later one last. Example: " Event Id " becomes "event_id".
        elt.name = name.trim().replace(' ', '_').toLowerCase();
        elt.type = type;
        
        getParams().add(elt);
    }
    
    /**
     * Apply this mapped-input's parameters to an APXML message.
     * 
     * @param tokens input tokens; the first one is the agent client ID, the rest fill the parameters in order.
     * 
     * @return the created APXML message.
     * 
     * @throws NullArgumentException <i>tokens</i> is <code>null</code>.
     * 
     * @throws IllegalArgumentException the agent client ID is empty or not specified.
     */
    public APXMLMessage apply(Object[] tokens)
    {
        if (tokens == null)throw new NullArgumentException("tokens");
        
        // Token 0 must be the agent client ID. An empty array, a null first token, or one that
        // normalizes to null is rejected below.
        String agent_client_id = (tokens.length > 0 && tokens[0] != null) ? StringUtils.normalize(tokens[0].toString()) : null;
        if (agent_client_id == null)throw new IllegalArgumentException(LogMessages.NO_AGENT_CLIENT_ID.getLogMessage());
        
        APXMLMessage apxml = new APXMLMessageImpl();
        apxml.setMethod(getMethod());
        apxml.setSubclass(getSubclass());
        // The client ID token is set before parameters so it exists even when no parameter is
        // filled.
        apxml.setToken("agent_client_id", agent_client_id, Type.STRING);
        
        // add input tokens as parameters, in order
        int paramFillCount = getParams().size();
        if (getParams().size() > tokens.length-1)
        {
            paramFillCount = tokens.length-1;
        }
        
        // Token i fills parameter i-1 because index 0 holds the client ID. Extra tokens are
        // ignored and unmatched parameters stay unset.
        for (int i=1; i<=paramFillCount; i++)
        {
            String token = (tokens[i] != null) ? tokens[i].toString() : "";
            // Null and empty tokens are skipped entirely, so that parameter's token is not set
            // rather than set to "".
            if (token.length() != 0) 
            {
                ParamElement elt = getParams().get(i-1);
                apxml.setToken(elt.name, token, elt.type);
            }
        }
        
        return apxml;        
    }

    // -------------- Utility methods (not necessary for interface) -----------------------------------------

    /**
     * Returns the APXML message method field.
     *  
     * @return the APXML message method field.
     */
    private String getMethod()
    {
        assert this.method != null;
        assert this.method.length() > 0;
        assert this.method.trim().length() == this.method.length();
        
        return this.method;
    }
    
    /**
     * Returns the APXML message subclass field. Can be <code>null</code>.
     * 
     * @return the APXML message subclass field.
     */
    private String getSubclass()
    {
        assert this.subclass == null || (this.subclass.trim().length() > 0 && this.subclass.trim().length() == this.subclass.length());
        
        return this.subclass;
    }
    
    /**
     * Sets the params attribute. This is set to a new empty list in the DataMapImpl() constructor and updated by to addParam().
     * 
     * @param newParams the new params value.
     */
    private void setParams(List<ParamElement> newParams) 
    {
        assert newParams != null;
        this.params = newParams;
    }

    /**
     * Returns the params attribute.
     * 
     * @return the params attribute.
     */
    private List<ParamElement> getParams() 
    {
        assert this.params != null;
        return this.params;
    }
    
    /**
     * Gets the method attribute.
     * 
     * @param mappedInput element to get attribute from.
     * 
     * @throws IllegalArgumentException method attribute is empty or not specified.
     */
    private void parseMethod(Node mappedInput)
    {
        assert mappedInput != null;
        
        Node methodNode = mappedInput.selectSingleNode(METHOD_XPATH);
        // Unlike subclass, the method attribute is required in the config XML.
        if (methodNode == null)throw new IllegalArgumentException(LogMessages.NO_METHOD.getLogMessage());
        setMethod(methodNode.getText());
    }

    /**
     * Gets the subclass attribute, if present.
     * 
     * @param mappedInput element to get attribute from.
     */
    private void parseSubclass(Node mappedInput)
    {
        assert mappedInput != null;
        
        Node subclassNode = mappedInput.selectSingleNode(SUBCLASS_XPATH);
        if (subclassNode != null)
        {
            setSubclass(subclassNode.getText());
        }
    }

    /**
     * Gets the parameters from the mapped-input element.
     * 
     * @param mappedInput element to get parameters from.
     * 
     * @throws IllegalArgumentException parameter name is empty or not specified.
     */
    @SuppressWarnings("unchecked")
    private void parseParams(Node mappedInput)
    {
        assert mappedInput != null;
        
        // Parameter order here decides which input token fills which parameter in apply.
        List<org.dom4j.Element> paramNodes = mappedInput.selectNodes(PARAMETERS_XPATH);
        for (Element paramNode : paramNodes)
        {
            getLogger().debug(LogMessages.PARSING_PARAMETER.getLogMessage(Dom4jHelper.elementToString(paramNode)));
            
            ParamElement param = parseParam(paramNode);
            // addParam normalizes the name again, so a config name "Event Id" is stored as
            // "event_id".
            addParam(param.name, param.type);
        }
    }
    
    /**
     * Gets a single parameter from a parameter element node.
     * 
     * @param paramNode element to get parameter information from.
     * 
     * @throws IllegalArgumentException parameter name is empty or not specified.
     */
    private ParamElement parseParam(Node paramNode)
    {
        assert paramNode != null;
        
        ParamElement param = new ParamElement();
        
        param.name = getName(paramNode);
        param.type = getType(paramNode);
                
        return param;
    }

    /**
     * Gets type from the parameter node.
     * 
     * @param paramNode element to get type from.
     * 
     * @return the parameter's type.
     * 
     * @throws IllegalArgumentException parameter type is not recognized by this program.
     */
    private Type getType(Node paramNode)
    {
        assert paramNode != null;
        
        Node typeNode = paramNode.selectSingleNode(TYPE_XPATH);
        // A missing type attribute means AUTO. No attribute text maps to AUTO, so any other value,
        // including empty, throws below.
        if (typeNode == null) return Type.AUTO;
                       
        // Matching is trimmed and case-insensitive, e.g. " Numeric " gives NUMERIC.
        String typeStr = typeNode.getText().trim().toLowerCase();
        
        if (STRING_TYPE.equals(typeStr))
        {
            return Type.STRING;
        }
        if (NUMERIC_TYPE.equals(typeStr))
        {
            return Type.NUMERIC;
        }
        
        throw new IllegalArgumentException(LogMessages.UNRECOGNIZED_TYPE.getLogMessage(typeStr));
    }
    
    /**
     * Gets the name from the parameter node.
     * 
     * @param paramNode element to get the name from.
     * 
     * @return the parameter's name.
     * 
     * @throws IllegalArgumentException parameter name is empty or not specified.
     */
    private String getName(Node paramNode)
    {
        assert paramNode != null;
        
        // The parameter name is the element's text, not an attribute. Whitespace-only text is
        // rejected.
        String value = paramNode.getText().trim();
        if (value.length() == 0)throw new IllegalArgumentException(LogMessages.EMPTY_NAME.getLogMessage());
        
        return value;
    }
}
