package com.telviro.integrationagent.config;

import com.telviro.integrationagent.apxml.APXMLMessage;

/**
 * Interface implemented by classes that add constant values to APXML messages. 
 */
public interface Constants 
{
    /**
     * Apply this object's constants to a given APXML Message.
     * 
     * @param apxml {@link APXMLMessage} to add the constants to.
     * 
     * @throws NullArgumentException <i>apxml</i> is <code>null</code>.
     */
    public void apply(APXMLMessage apxml);
}
