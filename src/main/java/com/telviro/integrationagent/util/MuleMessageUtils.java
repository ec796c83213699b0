package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.mule.umo.UMOMessage;

/**
 * These Mule helper methods are centralized into this class to isolate
 * the rest of the code from the low-level internals of Mule.
 * 
 */
public class MuleMessageUtils
{
	/** Abstraction to make it easier to work with the underlying Mule types */
	public interface SOAPCall
	{
		/** Retrieves the HTTP request path of the message */
		String getRequestPath();
		
		/** Retrieves the method, plus parameters, for the associated message */
		String getMethodCall();
	}
	
	/** 
	 * Retrieves the SOAP (over HTTP) portions of the given
	 * <code>message</code>, such as the path being requested and the
	 * method parameters.
	 * 
	 * @param message Incoming web service call (represented by the Mule
	 * {@code UMOMessage} interface).
	 * 
	 * @return {@code SOAPCall} instance, based on the given {@code UMOMessage} call.
	 */
	public static SOAPCall getSOAPCall(UMOMessage message)
	{
		if(message == null)
		{
			throw new NullArgumentException("message");
		}
		
		// Checked here because the asserts in SOAPCallImpl do nothing when assertions are
		// disabled. Both properties must be present before the adapter is built.
		if(message.getProperty(SOAPCallImpl.REQUEST_KEY) == null)
		{
			throw new IllegalArgumentException(LogMessages.NOT_A_SOAP_MESSAGE.getLogMessage(message.getUniqueId()));
		} 
		
		if(message.getProperty(SOAPCallImpl.METHOD_KEY) == null)
		{
			throw new IllegalArgumentException(LogMessages.NOT_A_SOAP_MESSAGE.getLogMessage(message.getUniqueId()));
		}
		
		return new SOAPCallImpl(message);
	}
	
	/** 
	 * Retrieves a log string that contains all special properties associated
	 * with the Mule <code>message</code> instance.  This is different than
	 * the payload; it includes things like special internal property keys
	 * such as "method."
	 *
	 * @param message {@code UMOMessage} instance for which to retrieve logging
	 * information.
	 *
	 * @return Special internal properties associated with the given <code>
	 * message</code>.  These are currently formatted as comma-delimited and
	 * enclosed within a set of curly braces, e.g.: {foo=a, bar=b}.
	 */
	public static String getProperties(UMOMessage message)
	{
		if(message == null)
		{
			throw new NullArgumentException("message");
		}

		StringBuilder buf = new StringBuilder();
		buf.append( "{" );
	    // Each value is looked up by the name's toString().
	    for( Object prop : message.getPropertyNames() )
	    {
	    	buf.append( prop + "=" + message.getProperty(prop.toString()) + ", ");
	    }
	    // "{" is always present, so a length above 1 means at least one entry left a trailing ", "
	    // to strip. No properties yields "{}".
	    if( buf.length() > 1 ) {
	    	buf.setLength(buf.length() - 2);
	    }
	    
	    buf.append( "}" );
	    
	    return buf.toString();
	}
	
	/**
	 * This class is used internally, as a sort of adapter, in order to provide
	 * a SOAP-centric facade around the internal Mule representation.
	 *
	 */
	private static class SOAPCallImpl implements SOAPCall 
	{
		/** Property holding the HTTP request of the web service call. */
		private static final String REQUEST_KEY = "http.request";
		
		/** Used to get the raw method call represented by this message. */
		private static final String METHOD_KEY = "method";
		
		private SOAPCallImpl(UMOMessage message)
		{
			setMessage(message);
		}
		
		/** {@inheritDoc} */
		@Override
		public String getRequestPath()
		{
			// Non-null because getSOAPCall checked it. The property's toString() is returned as
			// is.
			return getMessage().getProperty(REQUEST_KEY).toString(); 
		}
		
		/** {@inheritDoc} */
		@Override
		public String getMethodCall()
		{
			StringBuilder buf = new StringBuilder();
			// For example, method notify with payload {5, "x"} gives "notify(5, x)", and a null
			// payload gives "notify()".
			for(Object param : getParams())
			{
				buf.append(param);
				buf.append(", ");
			}
			
			if(buf.length() > 0)
			{	
				buf.setLength(buf.length()-2);
			}
			
			return getMethod().getName() + "(" + buf.toString() + ")";
		}
		
		/** Retrieves the {@code Method} represented by this message. */
		private Method getMethod()
		{
			// The METHOD_KEY property must hold a java.lang.reflect.Method; anything else fails
			// with ClassCastException.
			return ((Method)getMessage().getProperty(METHOD_KEY));
		}
		
		/** 
		 * Retrieves the <b>individual</b> parameters provided as part of this
		 * message.
		 */
		private Object[] getParams()
		{
			Object payload = getMessage().getPayload();
			if(payload == null)
			{
				return new Object[0];
			}
			
			// Array.get boxes primitive elements, so int[] payloads work as well as Object[]. A
			// non-array payload counts as one parameter.
			if(payload.getClass().isArray())
			{
				Object[] params = new Object[Array.getLength(payload)];
				for(int i=0; i<params.length; ++i)
				{
					params[i] = Array.get(payload, i);
				}
				return params;
			}
			return new Object[]{payload};
		}
		
		/** Returns the {@code UMOMessage} instance passed into this adapter. */
		private UMOMessage getMessage()
		{
			return message;
		}
		
		/**
		 * Sets the {@code UMOMessage} on which this
		 * {@code SOAPCall} should operate.
		 * 
		 * @param message Generic {@code UMOMessage}-derived instance that is
		 * transformed into a {@code SOAPCall}. The given instance must
		 * represent a SOAP-over-HTTP message.
		 */
		private void setMessage(UMOMessage message)
		{
			// These only restate the checks in getSOAPCall and do nothing when assertions are
			// disabled.
			assert message != null : "message is null";
			assert message.getProperty(REQUEST_KEY) != null : "REQUEST property is null";
			assert message.getProperty(METHOD_KEY) != null : "METHOD property is null";
			this.message = message;
		}
		
		private UMOMessage message;
	}
}
