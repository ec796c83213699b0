package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.ConnectionException;
import com.telviro.integrationagent.exceptions.RemoteServiceException;
import com.telviro.integrationagent.exceptions.RequestFormatException;
import com.telviro.integrationagent.exceptions.ResourceReleaseException;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * Requests and responses pass as Object so callers depend only on this interface and not on the
 * SOAP API behind it. getRequestNativeFormat and getResponseNativeFormat report the concrete types
 * an implementation expects and returns. sendReceive and rpc declare the same connection,
 * remote-service and resource-release exceptions; only sendReceive also declares
 * RequestFormatException.
 */
public interface WebServices {
	
	/**
	 * Sends a generic request to a remote service and returns the corresponding response.
	 * The style of SOAP encoding may be affected by the parameter of the call.
	 * @param url The URL to an endpoint. Cannot be null.
	 * @param request A request formatted as determined by the underlying SOAP API. Cannot be null.
	 * If the databinding has RPC and no SOAP action, then this parameter should refer to a DOM Element named
	 * after the operation. If the request has document and no SOAP action, then this parameter should refer
	 * to a DOM Element marking the root of the document.
	 * @return The response formatted as determined by the underlying SOAP API. May return null.
	 * In the event of an error, an implementation-dependent exception will be thrown.
	 */
	public Object sendReceive(URI url, Object request) throws RequestFormatException, ConnectionException, RemoteServiceException, ResourceReleaseException;
	
	/**
	 * Calls a remote service method, and returns the response formatted in the underlying SOAP API's "native format".
	 */
	public Object rpc(final URI url, final QName operation, final Object[] arguments) throws ConnectionException,
				RemoteServiceException, ResourceReleaseException;

	/**
	 * Retrieves a <code>Class</code> object that represents the SOAP API implementor's native format for making
	 * SOAP requests.
	 * @return A non-null <code>Class</code> object that can be passed to a SOAP API call.
	 */
	public Class<?> getRequestNativeFormat();
	
	/**
	 * Retrieves a <code>Class</code> object that represents the SOAP API implementor's native format for returning
	 * SOAP response.
	 * @return A non-null <code>Class</code> object that is returned by a SOAP API call.
	 */
	public Class<?> getResponseNativeFormat();
}
