package com.telviro.integrationagent;

import java.io.IOException;
import java.net.Socket;

import javax.resource.spi.work.Work;

import org.mule.providers.http.HttpMessageReceiver;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMOMessage;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.lifecycle.InitialisationException;
import org.mule.umo.provider.UMOConnector;

/**
 * Mule's HTTP receiver, which also gives each request the client's socket address as its
 * REMOTE_ADDR property: the interceptors tell external requests by it, and unlike Mule's
 * MULE_REMOTE_CLIENT_ADDRESS, Mule's Axis proxy passes it on to the component of a SOAP request.
 */
public class RemoteAddrHttpMessageReceiver extends HttpMessageReceiver
{
    public RemoteAddrHttpMessageReceiver(UMOConnector connector, UMOComponent component, UMOEndpoint endpoint)
    throws InitialisationException
    {
        super(connector, component, endpoint);
    }

    protected Work createWork(final Socket socket) throws IOException
    {
        return new HttpWorker(socket)
        {
            protected void preRouteMessage(UMOMessage message)
            {
                super.preRouteMessage(message);
                message.setProperty("REMOTE_ADDR", socket.getRemoteSocketAddress());
            }
        };
    }
}
