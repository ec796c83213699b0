/*
 * Checks whether a request may reach its component, as a Mule interceptor around the invocation. A
 * request whose message has a REMOTE_ADDR property counts as external, and its host address and a
 * password taken from the payload go into AuthenticatorParams for the injected Authenticator.
 * Requests without that property pass straight through. Any exception from this check is logged as
 * a warning and rethrown as a UMOException, so the component runs only when authenticate returns
 * normally. setAuth has to run before an external request arrives.
 */
package com.telviro.integrationagent.interceptors;

import com.telviro.integrationagent.APClientGatewayImpl;
import com.telviro.integrationagent.IntegrationAgentObject;
import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.authentication.Authenticator;
import com.telviro.integrationagent.authentication.AuthenticatorParams;
import com.telviro.integrationagent.authentication.AuthenticatorParamsImpl;
import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.dom4j.DocumentException;
import org.mule.MuleException;
import org.mule.umo.Invocation;
import org.mule.umo.UMOException;
import org.mule.umo.UMOInterceptor;
import org.mule.umo.UMOMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This interceptor looks in the incoming request for authentication 
 * information and passes the information to the Authenticator.
 *  
 * 
 */
public class AuthenticationInterceptor extends IntegrationAgentObject
  implements UMOInterceptor {

  // ===========================================================================
  // Fields
  // ===========================================================================

  /** This component validates the authentication information. */
  private Authenticator auth;

  // ===========================================================================
  // Bean Initialization Methods
  // ===========================================================================

  public void setAuth(Authenticator auth) {
    if (auth == null)
      throw new NullArgumentException("auth");
    this.auth = auth;
  }

  // ===========================================================================
  // Business Methods
  // ===========================================================================

  public UMOMessage intercept(Invocation invocation) throws UMOException {
    if (invocation == null)
      throw new NullArgumentException("invocation");

    // Both names are read before the try so that the begin and failure messages can report them.
    String component = invocation.getDescriptor().getName();
    String endpoint = invocation.getEvent().getEndpoint().getEndpointURI().toString();
    
    this.getLogger().debug(
      LogMessages.AUTHENTICATION_INTERCEPTOR_BEGIN.getLogMessage(
        component, endpoint));

    try{
      // Only external requests need to be authenticated.
      if (isExternalRequest(invocation)) {
        getLogger().debug(
          LogMessages.AUTHENTICATION_INTERCEPTOR_EXTERNAL.getLogMessage());
        // Rejection is signalled by authenticate throwing; a normal return falls through to the
        // success message and to execution.
        getAuth().authenticate(getParams(invocation));
      }
      else
        getLogger().debug(
          LogMessages.AUTHENTICATION_INTERCEPTOR_INTERNAL.getLogMessage());

    } // Log exceptions as warnings.
    catch (UMOException e) {
      getLogger().warn(
        LogMessages.AUTHENTICATION_INTERCEPTOR_FAILURE.getLogMessage(
          component, endpoint, e.getMessage()));
      // A UMOException keeps its original type; any other exception, including an unchecked one
      // such as a NullPointerException from an unset Authenticator, is wrapped in a MuleException
      // below.
      throw e;
    } catch (Exception e) {
      getLogger().warn(
        LogMessages.AUTHENTICATION_INTERCEPTOR_FAILURE.getLogMessage(
          component, endpoint, e.getMessage()));
      throw new MuleException(e);
    }
    getLogger().debug(LogMessages.AUTHENTICATION_INTERCEPTOR_SUCCESS.getLogMessage());

    // Reached for internal requests or after successful authentication; the component's result
    // becomes the interceptor's result.
    return invocation.execute();
  }

  /**
   * An external request is assumed to be one that has a REMOTE_ADDR property.
   */
  private boolean isExternalRequest(Invocation invocation) {
    assert(invocation != null);
    // Only presence counts here; the property's type matters later, in getRemoteAddr.
    return invocation.getMessage().getProperty("REMOTE_ADDR") != null;
  }

  private AuthenticatorParams getParams(Invocation invocation) {
    assert(invocation != null);

    String addr = getRemoteAddr(invocation);
    if (addr != null)
      getLogger().debug(
        LogMessages.AUTHENTICATION_INTERCEPTOR_REMOTE_ADDR.getLogMessage(addr));
    else
      getLogger().debug(
        LogMessages.AUTHENTICATION_INTERCEPTOR_NO_REMOTE_ADDR.getLogMessage());

    String password = getPassword(invocation);
    // The password is never written to the log; a fixed mask fills the placeholder instead.
    if (password != null)
      getLogger().debug(
        LogMessages.AUTHENTICATION_INTERCEPTOR_PASSWORD.getLogMessage("********"));
    else
      getLogger().debug(
        LogMessages.AUTHENTICATION_INTERCEPTOR_NO_PASSWORD.getLogMessage());

    // Either field may be null, for example when REMOTE_ADDR is not an InetSocketAddress or the
    // payload has no password; the Authenticator receives them as they are.
    AuthenticatorParamsImpl params = new AuthenticatorParamsImpl();
    params.setRequestorAddress(addr);
    params.setPassword(password);
    return params;
  }
  
  private String getRemoteAddr(Invocation invocation) {
    assert(invocation != null);
	// The cast assumes the property is a SocketAddress; any other type throws ClassCastException,
	// which intercept logs and wraps as a failure.
	SocketAddress addr = (SocketAddress)
    		invocation.getMessage().getProperty("REMOTE_ADDR");
	if((addr != null) && (addr instanceof InetSocketAddress))
			return ((InetSocketAddress)addr).getAddress().getHostAddress();
	return null;
  }
  
  private String getPassword(Invocation invocation) {
    assert(invocation != null);
    try {
      getLogger().debug(
        LogMessages.AUTHENTICATION_INTERCEPTOR_TRANSFORMING.getLogMessage());

      // The transformed payload is inspected, and the formats are tried in order: APXML, then a
      // DOM document, then a datamap submission; the first match supplies the password.
      Object payload = invocation.getEvent().getTransformedMessage();
      APXMLMessage apxmlPayload = getAPXMLPayload(payload);
      if (apxmlPayload != null) {
        getLogger().debug(
          LogMessages.AUTHENTICATION_INTERCEPTOR_APXML.getLogMessage());
        return apxmlPayload.getValue("apia_password");
      }
      // Reached only for a document without an apxml element, since getAPXMLPayload already took
      // documents that have one.
      Document xmlPayload = getXMLPayload(payload);
      if (xmlPayload != null) {
        getLogger().debug(
          LogMessages.AUTHENTICATION_INTERCEPTOR_XML.getLogMessage());
        // With no apia_password element, item(0) is null, and the resulting NullPointerException
        // is caught below, giving a null password.
        return xmlPayload.getElementsByTagNameNS("*", "apia_password").
        	item(0).getTextContent();
      }
      APClientGatewayImpl.DataMapSubmission dataMapPayload = getDatamapPayload(payload);
      if (dataMapPayload != null) {
        getLogger().debug(
          LogMessages.AUTHENTICATION_INTERCEPTOR_DATAMAP.getLogMessage());
    	return dataMapPayload.getApiaPassword();
	  }
      return null;
    }
    // Any failure to read the password is treated as no password.
    catch (Exception e) { return null; }
  }

  private APXMLMessage getAPXMLPayload(Object payload) throws DocumentException {
    if (payload instanceof APXMLMessage) return ((APXMLMessage) payload);
    // An APClient message submission carries its APXML as text.
    if (payload instanceof APClientGatewayImpl.MessageSubmission)
      return new APXMLMessageImpl(((APClientGatewayImpl.MessageSubmission) payload).getMessage());
    // SubmitAPXML carries its APXML as the text of its apxml element.
    Document xmlPayload = getXMLPayload(payload);
    // The wildcard namespace matches an apxml element in any namespace; only the first one is
    // read, and its text is parsed as APXML, which can throw DocumentException.
    Node apxml = (xmlPayload != null) ? xmlPayload.getElementsByTagNameNS("*", "apxml").item(0) : null;
    if (apxml != null)
      return new APXMLMessageImpl(apxml.getTextContent());
    return null;
  }

  private APClientGatewayImpl.DataMapSubmission getDatamapPayload(Object payload) {
    if(payload instanceof APClientGatewayImpl.DataMapSubmission)
    	return (APClientGatewayImpl.DataMapSubmission)payload;
	return null;
  }

  /**
   * An array payload is unwrapped to its first element, so a two-element array starting with a
   * Document yields that Document; an empty array stays an array and yields null.
   */
  private Document getXMLPayload(Object payload) {
    if (payload instanceof Object[] && 
    	((Object[])payload).length > 0)
    	payload = ((Object[])payload)[0];
    if (payload instanceof Document) return (Document) payload;
    return null;
  }

  private Authenticator getAuth() {
    return auth;
  }

}
