/*
 * Holds the ServiceProxy injected through setProxy and gives subclasses access to it through
 * getProxy, which throws UnsetEntityException until setProxy has run; getLogger also goes through
 * getProxy, so logging needs the proxy set first.
 */
package com.telviro.integrationagent.services;

import com.telviro.integrationagent.IntegrationAgentObject;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;

import org.apache.log4j.Logger;

/**
 * Implements boilerplate methods for <tt>ProxyAware</tt> interface implementors.
 * 
 * @see ProxyAware
 */
public abstract class ProxyAwareImpl extends IntegrationAgentObject implements ProxyAware {
    private ServiceProxy proxy;

    @Override
    public void setProxy(ServiceProxy proxy) {
        if (proxy == null) {
            throw new NullArgumentException("proxy");
        }

        this.proxy = proxy;
    }

    protected ServiceProxy getProxy() {
        if (proxy == null) {
            throw new UnsetEntityException("proxy");
        }

        return proxy;
    }

    @Override
    protected Logger getLogger() {
        return getProxy().getLogger();
    }
}
