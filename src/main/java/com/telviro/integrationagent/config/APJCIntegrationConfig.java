package com.telviro.integrationagent.config;

import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.legacy.scripts.ActionScript;
import com.telviro.integrationagent.legacy.scripts.InputActionScript;
import com.telviro.integrationagent.legacy.scripts.InputActionScriptImpl;
import com.telviro.integrationagent.legacy.scripts.ResponseActionScript;
import com.telviro.integrationagent.legacy.scripts.ResponseActionScriptImpl;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * The legacy JavaClient integration XML of an Integration Service. It maps an APXML method and
 * subclass to the BeanShell script that handles it, and may carry a data map.
 * <p>
 * The file has no namespace. Its root element, whatever its name, holds
 * <code>input-action</code> and <code>response-action</code> elements (see
 * {@link InputActionScriptImpl} and {@link ResponseActionScriptImpl}) and at most one
 * <code>mapped-input</code> element of the same form as in a service configuration file:
 * <pre>
 * &lt;javaclient&gt;
 *   &lt;mapped-input method="Add"&gt;&lt;parameter&gt;message&lt;/parameter&gt;&lt;/mapped-input&gt;
 *   &lt;input-action name="forward" method="Add"&gt;&lt;script&gt;...&lt;/script&gt;&lt;/input-action&gt;
 *   &lt;response-action name="log" method="Response"&gt;&lt;script&gt;...&lt;/script&gt;&lt;/response-action&gt;
 * &lt;/javaclient&gt;
 * </pre>
 */
public class APJCIntegrationConfig
{
    /**
     * DataMapImpl selects its parameters as "ape:parameter". Binding the prefix to no namespace
     * lets it read the parameters of this namespace-free file.
     */
    private static final String NAMESPACE_PREFIX = "ape";

    private static final String INPUT_ACTIONS_XPATH = "/*/input-action";
    private static final String RESPONSE_ACTIONS_XPATH = "/*/response-action";
    private static final String DATAMAP_XPATH = "/*/mapped-input";

    private List<InputActionScript> inputActionScripts = new ArrayList<InputActionScript>();
    private List<ResponseActionScript> responseActionScripts = new ArrayList<ResponseActionScript>();
    private DataMap dataMap;

    /**
     * Constructor.
     * 
     * @param in a reader for a JavaClient integration XML file.
     * @throws DocumentException if the file cannot be read.
     * @throws IllegalArgumentException if an action or the mapped-input element is malformed.
     * @throws NullArgumentException if <code>in</code> is <code>null</code>.
     */
    public APJCIntegrationConfig(Reader in) throws DocumentException
    {
        if(in == null)
            throw new NullArgumentException("in");

        Document doc = new SAXReader(false).read(in);
        doc.getRootElement().add(DocumentHelper.createNamespace(NAMESPACE_PREFIX, ""));

        for(Iterator<Node> i = (Iterator<Node>)doc.selectNodes(INPUT_ACTIONS_XPATH).iterator(); i.hasNext();)
        {
            inputActionScripts.add(new InputActionScriptImpl(i.next()));
        }
        for(Iterator<Node> i = (Iterator<Node>)doc.selectNodes(RESPONSE_ACTIONS_XPATH).iterator(); i.hasNext();)
        {
            responseActionScripts.add(new ResponseActionScriptImpl(i.next()));
        }

        Node mappedInput = doc.selectSingleNode(DATAMAP_XPATH);
        if(mappedInput != null)
        {
            dataMap = new DataMapImpl(mappedInput);
        }
    }

    /**
     * Returns the input-action script for an APXML method and subclass. When the file defines
     * none, an empty script is returned, which leaves the message without a response.
     * 
     * @param method the APXML method.
     * @param subclass the APXML subclass, <code>null</code> for none.
     */
    public InputActionScript getInputActionScript(String method, String subclass)
    {
        InputActionScript script = find(inputActionScripts, method, subclass);

        return (script != null) ? script : new InputActionScriptImpl(null, method, subclass, "");
    }

    /**
     * Returns the response-action script for an APXML method and subclass. When the file defines
     * none, an empty script is returned, which leaves the message without a response.
     * 
     * @param method the APXML method.
     * @param subclass the APXML subclass, <code>null</code> for none.
     */
    public ResponseActionScript getResponseActionScript(String method, String subclass)
    {
        ResponseActionScript script = find(responseActionScripts, method, subclass);

        return (script != null) ? script : new ResponseActionScriptImpl(null, method, subclass, "");
    }

    /**
     * Returns the data map of the mapped-input element, or <code>null</code> when the file has
     * none.
     */
    public DataMap getDataMap()
    {
        return dataMap;
    }

    /**
     * The first script whose method and subclass equal the given ones; a script without subclass
     * matches only a message without subclass.
     */
    private static <T extends ActionScript> T find(List<T> scripts, String method, String subclass)
    {
        for(T script : scripts)
        {
            if(script.getMethod().equals(method)
                && (script.getSubclass() == null ? subclass == null : script.getSubclass().equals(subclass)))
                return script;
        }

        return null;
    }
}
