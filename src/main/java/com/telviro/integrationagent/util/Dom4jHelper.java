package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Utility class for solving DOM4J-related chores.
 *
 */
public class Dom4jHelper
{
    /**
     * Dumps the given element's qualified name and attributes as an
     * empty-element tag string; child content is not included.
     *
     * @param elem the element to dump
     *
     * @return the dump of <code>elem</code>
     */
    @SuppressWarnings("unchecked")
    public static String elementToString(Element elem)
    {
        if(elem == null)
            throw new NullArgumentException("elem");

        StringBuffer buf = new StringBuffer();

        buf.append("<" + elem.getQualifiedName());

        Iterator<Attribute> iter = elem.attributeIterator();
        while(iter.hasNext())
            buf.append(" " + iter.next().asXML());

        buf.append("/>");

        return buf.toString();
    }
}
