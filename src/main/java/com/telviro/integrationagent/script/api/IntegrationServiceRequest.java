package com.telviro.integrationagent.script.api;

/**
 * Interface used to invoke a general-purpose API action with arbitrary data. If
 * the targeted integration does not provide an explicit method for invoking the
 * action you want, IntegrationServiceRequest is the method of choice.
 *
 */
public interface IntegrationServiceRequest {

    /**
     * Adds the ID of the registered Integration Agent to use for this
     * ad-hoc request. If you do no set this value, every Integration Agent
     * in the domain (or the global domain) will receive and attempt to
     * execute this request.
     *
     * @param agentId
     *            ID of the registered agent.
     */
    void setAgentId(String agentId);

    /**
     * Adds the domain of the targeted Integration to this request.
     *
     * @param domain
     *            the domain containing the targeted Integration
     */
    void setDomain(String domain);

    /**
     * Adds the name of the Integration being accessed in this request.
     *
     * @param name
     *            name of the Integration
     */
    void setName(String name);

    /**
     * Sets the time after which the request will timeout.
     *
     * @param seconds
     *            timeout value, in seconds
     */
    void setTimeout(long seconds);

    /**
     * Adds the name of the action associated with the Integration you want to
     * access.
     *
     * @param action
     *            the name of the action
     */
    void setAction(String action);

    /**
     * Adds a token that is sent, as part of an XStream-formatted string,
     * with this request to the Integration Service Agent.
     *
     * @param paramName
     *            parameter name of the action
     * @param paramValue
     *            value of the action
     */
    void setToken(String paramName, Object paramValue);

    /**
     * Sends this request using the parameters passed to the {@link
     * #setAgentId(String) setAgentId}, {@link #setDomain(String) setDomain},
     * {@link #setName(String) setName}, {@link #setTimeout(long) setTimeout} ,
     * {@link #setAction(String) setAction} and {@link #setToken(String, Object)
     * setToken} methods.
     *
     * This method throws an exception if an error occurs.
     *
     * @return the object returned by the Integration Service Agent.
     * @throws Exception
     *             if an error occurs.
     */
    Object send() throws Exception;

}
