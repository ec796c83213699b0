package com.telviro.integrationagent.config;

import com.telviro.integrationagent.apxml.APXMLMessage;

/**
 * Interface implemented by mapped-input parsers that turn input data into an APXML message.
 */
public interface DataMap 
{
    /**
     * Apply this mapped-input's parameters to an APXML message.
     * 
     * @param inputTokens a list of input data, separated into tokens. The first token (index 0) must be the agent client ID, but the
     * other tokens will be used in order to fill as many parameters as there are token in the token array. 
     * 
     * @return The completed APXML message.
     * 
     * @throws NullArgumentException <i>inputTokens</i> is <code>null</code>.
     * 
     * @throws IllegalArgumentException the agent client ID is empty or not specified. 
     */
    public APXMLMessage apply(Object[] inputTokens);
}
