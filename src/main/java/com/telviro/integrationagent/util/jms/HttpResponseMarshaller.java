package com.telviro.integrationagent.util.jms;

import javax.jms.ObjectMessage;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpVersion;
import org.mule.providers.http.HttpResponse;

/**
 * Maps an HTTPResponse to and from an ObjectMessage.
 */
public abstract class HttpResponseMarshaller {
	/**
	 * Property for the charset of the response.
	 */
	private static final String PROP_CHARSET = "charset";

	/**
	 * Property for the fall back charset of the response.
	 */
	private static final String PROP_FALLBACK_CHARSET = "fb_charset";	
	
	/**
	 * Property for the HTTP version number.
	 */
	private static final String PROP_HTTP_VERSION = "version";
	
	/**
	 * Property for the body of the response.
	 */
	private static final String PROP_BODY = "body";
	
	/**
	 * Property for the status phrase.
	 */
	private static final String PROP_PHRASE = "phrase";
	
	/**
	 * Property for the status code of the response.
	 */
	private static final String PROP_STATUS_CODE = "statuscode";
	
	/**
	 * Property for the status line of the response.
	 */
	private static final String PROP_STATUS_LINE = "statusline";
	
	/**
	 * Property for the "keep alive" connection setting.
	 */
	private static final String PROP_KEEP_ALIVE = "keep_alive";
	
	/**
	 * Marshals the HTTP response into the JMS message.
	 * 
	 * @param response The response to marshal.
	 * @param msg The JMS message to hold the response.
	 * 
	 * @throws Exception Error marshalling the event.
	 */
	public static void marshal(HttpResponse response, ObjectMessage msg)
		throws Exception {

		// A null response leaves msg untouched, so unmarshal later finds no body property and
		// returns null.
		if(response != null) {
			// The headers travel as the message object, and unmarshal casts them back to Header[].
			msg.setObject(response.getHeaders());
	
			// Set properties
			msg.setStringProperty(PROP_BODY, response.getBodyString());
			msg.setStringProperty(PROP_CHARSET, response.getCharset());
			msg.setStringProperty(PROP_FALLBACK_CHARSET, response.getFallbackCharset());
			msg.setStringProperty(PROP_PHRASE, response.getPhrase());
			msg.setIntProperty(PROP_STATUS_CODE, response.getStatusCode());
			msg.setStringProperty(PROP_STATUS_LINE, response.getStatusLine());
			msg.setBooleanProperty(PROP_KEEP_ALIVE, response.isKeepAlive());
			
			// Set the version
			HttpVersion v = response.getHttpVersion();
			// The version is optional. When it is absent no version property is written, and
			// unmarshal then passes a null version to setStatusLine.
			if(v != null) {
				msg.setStringProperty(PROP_HTTP_VERSION, v.toString());
			}
		}
	}
	
	/**
	 * Unmarshals the JMS message into an HTTP response.
	 * 
	 * @param msg The JMS message to unmarshal.
	 * @return The unmarshalled response.
	 * 
	 * @throws Exception Error unmarshalling the event.
	 */
	public static HttpResponse unmarshal(ObjectMessage msg) throws Exception {
		HttpResponse response = null;
		
		// The body property marks that a response was marshalled. A null msg, or a message without
		// that property, unmarshals to null.
		if(msg != null && msg.propertyExists(PROP_BODY)) {
			response = new HttpResponse();
			response.setBodyString(msg.getStringProperty(PROP_BODY));
			response.setFallbackCharset(msg.getStringProperty(PROP_FALLBACK_CHARSET));
			response.setKeepAlive(msg.getBooleanProperty(PROP_KEEP_ALIVE));
			
			String phrase = msg.getStringProperty(PROP_PHRASE);
			// This string is what HttpVersion.toString produced in marshal, and it is read back
			// here with HttpVersion.parse.
			String versionString = msg.getStringProperty(PROP_HTTP_VERSION);
			HttpVersion version = null;
			if(versionString != null) {
				version = HttpVersion.parse(versionString);
			}
			// getIntProperty throws on a missing property, so the status line is set only when a
			// status code was stored. Without a stored phrase, the two-argument form is used.
			if(msg.propertyExists(PROP_STATUS_CODE)) {
				if(phrase != null) 
					response.setStatusLine(
						version, msg.getIntProperty(PROP_STATUS_CODE), phrase
					);
				else
					response.setStatusLine(
						version, msg.getIntProperty(PROP_STATUS_CODE)
					);
			}
			Header[] headers = (Header[])msg.getObject();
			if(headers != null) {
				response.setHeaders(headers);
			}
		}
		
		return response;
	}
}
