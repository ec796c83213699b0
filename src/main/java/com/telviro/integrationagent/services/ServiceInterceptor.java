/*
 * Intercepts a Mule invocation and routes it by its originating endpoint property. For matching
 * HTTP endpoints, the message properties are copied into a Properties object and sent to the
 * service through the proxy. The result is then wrapped in a new MuleMessage that keeps the
 * original adapter. All other requests go to the proxy's processRequest. Any exception inside
 * becomes a MessagingException carrying the original message.
 */
package com.telviro.integrationagent.services;

import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.util.Properties;

import org.mule.config.i18n.MessageFactory;
import org.mule.impl.MuleMessage;
import org.mule.umo.Invocation;
import org.mule.umo.MessagingException;
import org.mule.umo.UMOInterceptor;
import org.mule.umo.UMOMessage;
import org.mule.umo.provider.UMOMessageAdapter;

/**
 * Intercepts mule Invocation.
 */
public class ServiceInterceptor extends ProxyAwareImpl implements UMOInterceptor {
    public UMOMessage intercept(Invocation invocation) throws MessagingException {
        if (invocation == null) {
            throw new NullArgumentException("invocation");
        }

        try {
            final Properties props = inspectRequest(invocation.getMessage().getAdapter());

            final String orig = props.getProperty("MULE_ORIGINATING_ENDPOINT");

            // matches() needs the whole value to start with "endpoint.http" and contain "http"
            // again later; a missing property takes the processRequest branch.
            if (orig != null && orig.matches("endpoint\\.http.*http.*")) {
                // When the config asks for asynchronous execution, the send does not wait for the
                // service's reply.
                final boolean waitForResponse = !getProxy().getConfig().isAsyncExecution();
                Object response = getProxy().sendToService(props, waitForResponse);
                UMOMessage msg = new MuleMessage(response, invocation.getMessage().getAdapter());
                return msg;
            } else {
                return getProxy().processRequest(invocation);
            }
        } catch (Exception ex) {
            throw new MessagingException(MessageFactory.createStaticMessage(ex.getMessage()), invocation.getMessage(),
                    ex);
        }
    }

    private Properties inspectRequest(UMOMessageAdapter adapter) {
        assert adapter != null;

        final Properties properties = new Properties();
        for (Object propertyName : adapter.getPropertyNames()) {
            properties.put(propertyName, adapter.getProperty(propertyName.toString()));
        }

        return properties;
    }
}
