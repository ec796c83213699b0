/*
 * Logs an info line before and after each component invocation, through the before and after hooks
 * of an EnvelopeInterceptor. The before line names the component, the endpoint, a source address
 * and a text form of the payload, and none of it is computed unless info logging is enabled. The
 * log4j logger is set through setLogger, and logging before that throws UnsetEntityException.
 */
package com.telviro.integrationagent.interceptors;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.util.DOMHelper;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;
import org.mule.interceptors.EnvelopeInterceptor;
import org.mule.umo.Invocation;
import org.mule.umo.UMOMessage;
import org.w3c.dom.Node;

/**
 * This interceptor logs a message before and after a request is processed by
 * a component.
 * 
 * 
 */
public class LoggingInterceptor extends EnvelopeInterceptor {

  // ===========================================================================
  // Fields
  // ===========================================================================
  
  private static final String REMOTE_ADDR_UNKNOWN = "UNKNOWN";
  /**
   * Prefixed to the exception text when the payload cannot be rendered, so that the log line is
   * still written.
   */
  private static final String PAYLOAD_UNKNOWN_PREFIX = 
    "Unknown due to exception: ";

  private Logger logger;

  // ===========================================================================
  // Bean Initialization Methods
  // ===========================================================================

  public void setLogger(String name) {
    // A null or blank name falls back to this class's own name, so the logger is set after any
    // call.
    if (name == null || name.trim().length() == 0)
      name = getClass().getName();

    logger = Logger.getLogger(name);
  }

  // ===========================================================================
  // Business Methods
  // ===========================================================================

  public void before(Invocation invocation) {
    // Checked first so that the payload conversion, which may serialize a whole document, runs
    // only when the line will be written.
    if (getLogger().isInfoEnabled()) {
      String component = invocation.getDescriptor().getName();
      String endpoint = 
    	  invocation.getEvent().getEndpoint().getEndpointURI().toString();
      String remoteAddr = getRemoteAddr(invocation.getMessage());
      String payload = getPayloadAsString(invocation.getMessage());
      getLogger().info(LogMessages.LOGGING_INTERCEPTOR_BEFORE.getLogMessage(
        component, endpoint, remoteAddr, payload));
    }
  }

  public void after(Invocation invocation) {
    if (getLogger().isInfoEnabled()) {
      String component = invocation.getDescriptor().getName();
      String endpoint = 
    	  invocation.getEvent().getEndpoint().getEndpointURI().toString();
      getLogger().info(
        LogMessages.LOGGING_INTERCEPTOR_AFTER.getLogMessage(
          component, endpoint));
    }
  }

  private String getRemoteAddr(UMOMessage message) {
    assert(message != null);
    // A missing REMOTE_ADDR gives the UNKNOWN sentinel, which triggers the fallback to the
    // apia_source token of an APXML payload carried in a JMS ObjectMessage; if that token is
    // absent too, UNKNOWN is logged.
    String remoteAddr = message.getStringProperty(
      "REMOTE_ADDR", REMOTE_ADDR_UNKNOWN);
    
    if (REMOTE_ADDR_UNKNOWN.equals(remoteAddr)) {
      APXMLMessage apxml = getAPXMLPayload(message);
      if (apxml != null && apxml.hasToken("apia_source")) {
        remoteAddr = apxml.getValue("apia_source");
      }
    }
    return remoteAddr;
  }

  /**
   * Returns the payload of the message as a string, having explicitly 
   * unwrapped any expected message types.
   */
  private String getPayloadAsString(UMOMessage message) {
    assert(message != null);
    try {
      // Order matters: an HTTP request body wins over every other form, so a message with both
      // REQUEST_BODY and an object payload logs the body.
      String httpPayload = getHttpPayload(message);
      if (httpPayload != null) return httpPayload;

      Node xmlPayload = getXMLPayload(message);
      if (xmlPayload != null) return DOMHelper.nodeToString(xmlPayload);

      APXMLMessage apxmlPayload = getAPXMLPayload(message);
      if (apxmlPayload != null) return apxmlPayload.toString();

      Properties propsPayload = getPropertiesPayload(message);
      if (propsPayload != null) return propsPayload.toString();

      return message.getPayloadAsString();
    } 
    // Since the result is only logged, describe the exception instead.
    catch (Exception e) { return PAYLOAD_UNKNOWN_PREFIX + e; }
  }

  private String getHttpPayload(UMOMessage message) {
    // The cast assumes REQUEST_BODY, when set, is a String; any other type throws
    // ClassCastException, which getPayloadAsString catches.
    return (String)message.getProperty("REQUEST_BODY");
  }

  private Node getXMLPayload(UMOMessage message) {
    assert(message != null);
    Object payload = message.getPayload();
    // Only a single-element array is unwrapped; an array of two or more stays an array and yields
    // null.
    if (payload instanceof Object[] && 
    	((Object[])payload).length == 1) payload = ((Object[])payload)[0];
    if (payload instanceof Node) return (Node)payload;
    return null;
  }

  private APXMLMessage getAPXMLPayload(UMOMessage message) {
    assert(message != null);
    Serializable payload = getJmsPayload(message);
    if (payload instanceof APXMLMessage) return (APXMLMessage) payload;
    return null;
  }

  private Properties getPropertiesPayload(UMOMessage message) {
    assert(message != null);
    Serializable payload = getJmsPayload(message);
    if (payload instanceof Properties) return (Properties) payload;
    return null;
  }

  /**
   * Both the APXML and Properties lookups call this; a payload that is not an ObjectMessage, or
   * one whose object cannot be read, gives null.
   */
  private Serializable getJmsPayload(UMOMessage message) {
    Object payload = message.getPayload();
    try {
      if (payload instanceof ObjectMessage)
        return ((ObjectMessage) payload).getObject();
    } 
    // A payload that cannot be read is treated as absent.
    catch (JMSException e) {
    	return null;
    }
    return null;
  }

  private Logger getLogger() {
    if (logger == null)
      throw new UnsetEntityException("logger");
    return logger;
  }
}
