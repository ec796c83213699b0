/*
 * Sends web service requests through two Axis2 clients that are built once per instance, one for
 * document/literal exchanges and one for RPC calls, both set up with the same socket timeout and
 * with HTTP client reuse. Every call points the right client at the target URL, makes a blocking
 * exchange, forces the whole response tree to be read, and then releases the transport in a
 * finally block. Both public call methods are synchronized because the two clients and their
 * options are shared, mutable state reused from call to call. A static initializer registers a
 * replacement https protocol handler with commons-httpclient when the class is loaded.
 */
package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.ConnectionException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.RemoteServiceException;
import com.telviro.integrationagent.exceptions.RequestFormatException;
import com.telviro.integrationagent.exceptions.ResourceReleaseException;

import java.net.URI;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Implementation of <code>WebServices</code> using the Apache Axis2 framework.
 *
 */
public class Axis2WebServices implements WebServices
{
    /**
     * Creates a new Axis2 web services implementation. A default timeout
     * value of thirty seconds is used for socket I/O operations.
     *
     * @throws AxisFault if an error occurs during client initialization
     */
    public Axis2WebServices() throws AxisFault
    {
        // 30000 ms is thirty seconds, applied as the timeout of both clients.
        this(30000L);
    }

    /**
     * Creates a new Axis2 web services implementation.
     *
     * @param timeoutMillis the number of milliseconds to wait for succesful
     *  I/O operations
     *
     * @throws AxisFault if an error occurs during client initialization
     */
    public Axis2WebServices(long timeoutMillis) throws AxisFault
    {
        // Zero and negative values are rejected before any client exists, which keeps the
        // timeoutMillis > 0 assertions in the create methods and configure true.
        if(timeoutMillis <= 0)
            throw new IllegalArgumentException(
                LogMessages.NONPOSITIVE_TIMEOUT.getLogMessage(Long.valueOf(timeoutMillis))
            );

        // Both clients are built here and never replaced, so every later call reuses these two
        // instances.
        createDocClient(timeoutMillis);
        createRpcClient(timeoutMillis);
    }

    // -------------------------------------------------------- Inherited API
    @Override
    protected void finalize()
    {
        try {
            // Releases the resources of both clients when the instance is collected; an AxisFault
            // from either is rethrown unchecked.
            getDocClient().cleanup();
            getRpcClient().cleanup();
        } catch(AxisFault ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public synchronized Object sendReceive(URI url, Object requestObj)
        throws RequestFormatException, ConnectionException,
               RemoteServiceException, ResourceReleaseException
    {
        if(url == null)
            throw new NullArgumentException("url");
        else if(requestObj == null)
            throw new NullArgumentException("request");

        // The return type mirrors the request type: an OMElement request gets the OMElement
        // response, while anything else is treated as XML text, so a String "<a/>" is parsed,
        // sent, and the response tree is turned back into a string.
        if(requestObj instanceof OMElement)
            return doSendReceive(url, (OMElement)requestObj);
        else {
            try {
                return doSendReceive(url, AxiomHelper.parseXml(
                    requestObj.toString())
                ).toString();
            } catch(XMLStreamException ex) {
                // Only a failure to parse the request text lands here; failures of the remote
                // exchange leave doSendReceive as RemoteServiceException.
                throw new RequestFormatException(url.toString(), ex);
            }
        }
    }

    @Override
    public Class<?> getRequestNativeFormat()
    {
        return OMElement.class;
    }

    @Override
    public Class<?> getResponseNativeFormat()
    {
        return OMElement.class;
    }

    @Override
    public synchronized Object rpc(URI url, QName op, Object[] args)
        throws RemoteServiceException, ResourceReleaseException
    {
        assert url != null;
        assert op != null;

        // A null argument array is sent as an empty one, so operations without parameters can be
        // called with null.
        if(args == null)
            args = new Object[0];

        try {
            setEndpoint(getRpcClient(), url);
            OMElement doc = getRpcClient().invokeBlocking(op, args);
            // Axiom builds trees lazily from the stream, so the response is read to the end here,
            // before the finally block releases the transport it is read from.
            AxiomHelper.fullyParse(doc);

            return doc;
        } catch(AxisFault ex) {
            throw new RemoteServiceException(url.toString(), ex);
        } catch(XMLStreamException ex) {
            throw new RemoteServiceException(url.toString(), ex);
        } finally {
            // Runs on success and on failure; a ResourceReleaseException thrown here replaces any
            // exception already leaving the try block.
            cleanupInvocation(getRpcClient());
        }
    }

    // -------------------------------------------------------- Private Methods
    private OMElement doSendReceive(URI url, OMElement request)
        throws RemoteServiceException, ResourceReleaseException
    {
        assert url != null;
        assert request != null;

        try {
            // The endpoint lives on the shared client, so it is set anew before each call and the
            // synchronized callers keep one request's target from mixing with another's.
            setEndpoint(getDocClient(), url);

            OMElement doc = getDocClient().sendReceive(request);
            AxiomHelper.fullyParse(doc);

            return doc;
        } catch(AxisFault ex) {
            throw new RemoteServiceException(url.toString(), ex);
        } catch(XMLStreamException ex) {
            throw new RemoteServiceException(url.toString(), ex);
        } finally {
            cleanupInvocation(getDocClient());
        }
    }

    private void setEndpoint(ServiceClient client, URI url)
    {
        assert client != null;
        assert url != null;
        assert client.getOptions() != null;

        // Only the To address changes; the timeout and reuse settings from configure stay in the
        // same Options object.
        client.getOptions().setTo(new EndpointReference(url.toString()));
    }

    private void configure(ServiceClient client, long timeoutMillis)
    {
        assert client != null;
        assert timeoutMillis > 0;

        // Each client gets its own fresh Options object, which setEndpoint later modifies in
        // place.
        Options options = new Options();
        options.setProperty("REUSE_HTTP_CLIENT", Boolean.TRUE);
        options.setTimeOutInMilliSeconds(timeoutMillis);
        client.setOptions(options);
    }

    // -------------------------------------------------- Doc/literal Client
    private ServiceClient getDocClient()
    {
        return docClient;
    }

    private void createDocClient(long timeoutMillis) throws AxisFault
    {
        assert timeoutMillis > 0;

        docClient = new ServiceClient();
        configure(docClient, timeoutMillis);
    }

    // ------------------------------------------------------ RPC Client
    private RPCServiceClient getRpcClient()
    {
        return rpcClient;
    }

    private void createRpcClient(long timeoutMillis) throws AxisFault
    {
        assert timeoutMillis > 0;

        rpcClient = new RPCServiceClient();
        configure(rpcClient, timeoutMillis);
    }

    // ----------------------------------------------------- Static Methods
    /**
     * Allows invocation of SSL web services with self-signed certificates.
     */
    static {
        Protocol easyhttps = new Protocol(
            "https", new EasySSLProtocolSocketFactory(), 443
        );
        Protocol.registerProtocol("https", easyhttps);
    }

    private static void cleanupInvocation(ServiceClient client)
        throws ResourceReleaseException
    {
        assert client != null;

        try {
            client.cleanupTransport();
        } catch(AxisFault ex) {
            // The client's class name tells which of the two clients failed to release its
            // transport.
            throw new ResourceReleaseException(client.getClass().toString(), ex);
        }
    }

    // ------------------------------------------------------- Private Fields
    private ServiceClient docClient;
    private RPCServiceClient rpcClient;
}
