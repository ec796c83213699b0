package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.EmptyStringArgumentException;
import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** 
 * Used for convenience and helper methods when interacting with the Java 
 * Mail API.
 * 
 */
public class MailUtils
{
	/** Constant for the SMTP protocol */
	public static final String SMTP = "smtp";
	
	/** {@link Session} attribute that can hold the desired transport protocol */
	public static final String TRANSPORT_PROTOCOL_PROPERTY = "mail.transport.protocol";
	
	/** {@link Session} attribute used for setting the SMTP server host */
	public static final String SMTP_HOST_PROPERTY = "mail.smtp.host";
	
	/** {@link Session} attribute used for setting the SMTP port */
	public static final String SMTP_PORT_PROPERTY = "mail.smtp.port";
	
	/**
	 * {@link Session} attribute indicating whether strict email address 
	 * validation is taking place.
	 */
	public static final String STRICT_ADDRESS_PROPERTY = "mail.mime.address.strict";
	
	/**
	 * Helper method to setup an SMTP-based Mail Session for sending email.
	 * 
	 * @param host Host system of the SMTP server.
	 * @param port Port of the SMTP server.  If the default port is desired, a
	 * negative value should be given.
	 * @param strict Indicating whether strict email address validation should
	 * take place.  This is useful when sending email to non-RFC compliant
	 * email servers.
	 * @return {@code Session} instance that may be used to send email from an
	 * SMTP server.
	 */
	public static Session createSmtpSession(String host, int port, boolean strict)
	{
		// The emptiness test trims, but host is stored as given.
		if(host == null)
		{
			throw new NullArgumentException("host");
		}
		
		if(host.trim().length() == 0)
		{
			throw new EmptyStringArgumentException("host");
		}
		
		Properties props = new Properties();
		
		//Set the transport protocol to SMTP
		props.setProperty(TRANSPORT_PROTOCOL_PROPERTY, SMTP);
		
		//Set the host and port
		props.setProperty(SMTP_HOST_PROPERTY, host);
		// A negative port leaves the property unset, so JavaMail uses the protocol's default port.
		// Zero is passed through as given.
		if (port >= 0)
		{
			props.setProperty(SMTP_PORT_PROPERTY, String.valueOf(port));
		}

		// Strict email address validation as requested.  Disabling it turns
		// off syntax checking on Internet addresses.
		props.setProperty(STRICT_ADDRESS_PROPERTY, strict ? "true" : "false");
		
		// Creates a new session on every call rather than using the shared default session.
		return Session.getInstance(props);
	}

	/**
	 * Helper method used to instantiate a new {@link MimeMessage} instance with
	 * the specified <code>session</code>, email <code>subject</code>,
	 * <code>body</code>, to address list and from address.
	 * 
	 * @param session Settings and other information regarding the SMTP server.
	 * @param subject Text that should appear in the message subject.
	 * @param body Text that should appear in the body of the email.
	 * @param toAddresses A comma-delimited list of strings representing
	 * email addresses.
	 * @param fromAddress Sender address; may be <code>null</code>.
	 * 
	 * @return {@link MimeMessage} instance reflecting the specified parameters.
	 * 
	 * @throws MessagingException General email/messaging exception.
	 */
	public static MimeMessage createMimeMessage(
		Session session,
		String subject,
		String body,
		String toAddresses,
		String fromAddress)
		throws MessagingException
	{
		if(session == null)
		{
			throw new NullArgumentException("session");
		}
		
		if(toAddresses == null)
		{
			throw new NullArgumentException("toAddresses");
		}
		
		if(toAddresses.trim().length() == 0)
		{
			throw new EmptyStringArgumentException("toAddresses");
		}
		
		// An absent property counts as strict. Otherwise only the text "true", in any case, counts
		// as strict.
		boolean strict = session.getProperty(STRICT_ADDRESS_PROPERTY) == null ||
			session.getProperty(STRICT_ADDRESS_PROPERTY).equalsIgnoreCase("true");
		
		MimeMessage message = new MimeMessage(session);
		if(subject != null)
		{
			message.setSubject(subject);			
		}
		// A null subject or body leaves that part of the message unset.
		if ( body != null ) {
			message.setText(body);
		}
		// Parses a comma-separated list; an unparsable entry throws AddressException, which is a
		// MessagingException.
		message.setRecipients(MimeMessage.RecipientType.TO, toAddresses);
		
		if (fromAddress != null) {
			// The sender is parsed with the strictness computed above.
			message.setFrom(new InternetAddress(fromAddress, strict));
		}
		
		// Fills in derived headers such as Message-ID before the message is returned.
		message.saveChanges();
		return message;
	}
	
	/** 
	 * Performs the actual sending (by delivering the SMTP message to the 
	 * SMTP server).  This is essentially a simple wrapper around the
	 * standard JavaMail API.
	 * 
	 * @param session Settings and other information regarding the SMTP server.
	 * @param message Fully qualified message that should be delivered.
	 * 
	 * @throws MessagingException General email/messaging exception, which could
	 * be a transient email or SMTP server error.
	 */
	public static void send(Session session, Message message) 
	throws MessagingException
	{
		if(session == null)
		{
			throw new NullArgumentException("session");
		}
		
		// Required because getTransport() without arguments picks the protocol from this property.
		if(session.getProperty(TRANSPORT_PROTOCOL_PROPERTY) == null)
		{
			throw new IllegalArgumentException(LogMessages.NO_TRANSPORT_PROTOCOL.getLogMessage());
		}
		
		if(message == null)
		{
			throw new NullArgumentException("message");
		}
		
		// getAllRecipients returns null when no recipient headers exist, so both cases are
		// rejected.
		if(message.getAllRecipients() == null || message.getAllRecipients().length == 0)
		{
			throw new IllegalArgumentException(LogMessages.NO_RECIPIENTS.getLogMessage());
		}
		
		Transport transport = session.getTransport();
		
		// connect is outside the try, so close runs only after a successful connect.
		transport.connect();
		try
		{
			transport.sendMessage(message, message.getAllRecipients());
		}
		finally
		{
			transport.close();
		}
	}
	
	/**
	 * This is useful for logging/debugging purposes.  Because the Java API
	 * for retrieving the recipients returns an array of addresses, we
	 * roll all the addresses into a single string.
	 * 
	 * @param message Fully qualified and constructed JavaMail
	 * {@code Message}-derived instance.
	 * @param delimiter Character used to join the email addresses.
	 * 
	 * @return All the recipients of the given message, delimited by
	 * <code>delimiter</code>.
	 * 
	 * @throws MessagingException General email/messaging exception.
	 */
	public static String getRecipients(Message message, char delimiter) 
		throws MessagingException
	{
		if(message == null)
		{
			throw new NullArgumentException("message");
		}
		
		return MailUtils.toString(message.getAllRecipients(), delimiter);
	}
	
	/**
	 * Simple rendition of a string containing a <code>delimiter</code>-
	 * separated list of email addresses contained in <code>addresses</code>.
	 *
	 * @param addresses Array of <code>Address</code> objects to combine into
	 * a delimited list of email address strings.
	 * @param delimiter Character used to join the email addresses.
	 *
	 * @return A <code>delimiter</code>-separated String of the email addresses.
	 * If <code>addresses</code> is null or empty, then the empty string (not
	 * null) is returned.
	 */
	public static String toString(Address[] addresses, char delimiter)
	{
		// Null entries are skipped and the trailing delimiter is trimmed: [a, null, b] with ','
		// gives "a,b". An empty or all-null array gives "".
		if(addresses == null) return "";
		
		StringBuilder buf = new StringBuilder();
		for(Address address : addresses)
		{
			if(address != null)
			{
				buf.append(address.toString());
				buf.append(delimiter);
			}
		}
		
		if(buf.length() > 0)
		{
			buf.setLength(buf.length()-1);
		}
		
		return buf.toString();
	}
}
