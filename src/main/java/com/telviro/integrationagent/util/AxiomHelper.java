package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.EmptyStringArgumentException;
import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.io.StringReader;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

/**
 * Utility class for solving AXIOM-related chores.
 *
 */
public class AxiomHelper
{
    /**
     * Constructs a new helper with the default factory and no namespace.
     */
    public AxiomHelper()
    {
        setFactory(OMAbstractFactory.getOMFactory());
    }

    /**
     * Constructs a new helper with the default factory and specified namespace.
     *
     * @param namespace the namespace
     * @param prefix the namespace prefix, can be empty
     */
    public AxiomHelper(String namespace, String prefix)
    {
        setFactory(OMAbstractFactory.getOMFactory());

        setNamespace(getFactory().createOMNamespace(namespace, prefix));
    }

    /**
     * Creates an element of type OMElement.
     *
     * @param name the name of the new element
     *
     * @return the new element
     *
     * @throws NullArgumentException if the supplied name is null
     * @throws EmptyStringArgumentException if the supplied name is empty
     */
    public OMElement createElement(String name)
    {
        if(name == null)
            throw new NullArgumentException("name");
        else if(name.trim().length() == 0)
            throw new EmptyStringArgumentException("name");

        return getFactory().createOMElement(name, getNamespace());
    }

    /**
     * Creates an element of type OMElement, and attaches it as a child of
     * the specified parent.
     *
     * @param name the name of the new child
     * @param parent the parent of the new child
     *
     * @return the new child (which is now part of the parent tree)
     *
     * @throws NullArgumentException if the supplied name or parent are null
     * @throws EmptyStringArgumentException if the supplied name is empty
     */
    public OMElement createChild(String name, OMElement parent)
    {
        if(name == null)
            throw new NullArgumentException("name");
        else if(name.trim().length() == 0)
            throw new EmptyStringArgumentException("name");
        else if(parent == null)
            throw new NullArgumentException("parent");

        OMElement child = getFactory().createOMElement(name, getNamespace());
        parent.addChild(child);

        return child;
    }

    /**
     * Parses the given XML into an OMElement object. The document must
     * contain only one root element.
     *
     * @param xml a valid XML document
     *
     * @return the root element of the parsed document
     *
     * @throws XMLStreamException if the document is badly formed, or if an I/O
     *  error occurs while reading <code>xml</code>
     * @throws NullArgumentException if the supplied string is null
     */
    public static OMElement parseXml(String xml) throws XMLStreamException
    {
        if(xml == null)
            throw new NullArgumentException("xml");

        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // external entities are never resolved
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            StringReader strReader = new StringReader(xml);
            XMLStreamReader parser = factory.createXMLStreamReader(strReader);
            StAXOMBuilder builder = new StAXOMBuilder(parser);

            return builder.getDocumentElement();
        } catch(OMException ex) {
            throw new XMLStreamException(ex);
        }
    }

    /**
     * Takes the next element from the given iterator and returns its text
     * content; the element must have the given name.
     *
     * @param elts the list to traverse
     * @param expectedName the name of the element to look for
     *
     * @return the text content of the element
     * @throws XMLStreamException if the first element in the list is not
     *  <code>expectedName</code>, or if the list is empty
     * @throws NullArgumentException if either parameter is null
     * @throws EmptyStringArgumentException if the expected element name is
     *  empty
     *
     * @see #parseElement(java.util.Iterator,java.lang.String)
     */
    public static String parseValue(Iterator<OMElement> elts, String expectedName)
        throws XMLStreamException
    {
        if(elts == null)
            throw new NullArgumentException("elts");
        else if(expectedName == null)
            throw new NullArgumentException("expectedName");
        else if(expectedName.trim().length() == 0)
            throw new EmptyStringArgumentException("expectedName");

        return parseElement(elts, expectedName).getText();
    }

    /**
     * Takes the next element from the given iterator and returns it; the
     * element must have the given name.
     *
     * @param elts the list to traverse
     * @param expectedName the name of the element to look for
     *
     * @return the element matching the name
     * @throws XMLStreamException if the first element in the list is not
     *  <code>expectedName</code>, or if the list is empty
     * @throws NullArgumentException if either parameter is null
     * @throws EmptyStringArgumentException if the expected element name is
     *  empty
     *
     * @see #parseValue(java.util.Iterator,java.lang.String)
     */
    public static OMElement parseElement(Iterator<OMElement> elts, String expectedName)
        throws XMLStreamException
    {
        if(elts == null)
            throw new NullArgumentException("elts");
        else if(expectedName == null)
            throw new NullArgumentException("expectedName");
        else if(expectedName.trim().length() == 0)
            throw new EmptyStringArgumentException("expectedName");

        if(!elts.hasNext())
            throw new XMLStreamException(LogMessages.MISSING_ELEMENT.getLogMessage(expectedName));

        OMElement elt = elts.next();
        if(!elt.getLocalName().equals(expectedName))
            throw new XMLStreamException(LogMessages.UNEXPECTED_ELEMENT.getLogMessage(expectedName,
                elt.getLocalName()));

        return elt;
    }

    /**
     * Fully parses the given element tree.
     *
     * @param root the element tree to parse
     *
     * @throws XMLStreamException if an I/O or parsing error occurs
     * @throws NullArgumentException if root is null
     */
    public static void fullyParse(OMElement root) throws XMLStreamException
    {
        if(root == null)
            throw new NullArgumentException("root");

        XMLStreamReader reader = root.getXMLStreamReader();
        while(reader.hasNext())
            reader.next();
    }

    // ------------------------------------------------------ Private Methods
    private OMFactory getFactory()
    {
        assert fac != null;

        return fac;
    }

    private void setFactory(OMFactory fac)
    {
        assert fac != null;

        this.fac = fac;
    }

    private OMNamespace getNamespace()
    {
        return ns;
    }

    private void setNamespace(OMNamespace ns)
    {
        assert ns != null;

        this.ns = ns;
    }

    // ------------------------------------------------------ Private Fields
    private OMFactory fac;
    private OMNamespace ns;
}
