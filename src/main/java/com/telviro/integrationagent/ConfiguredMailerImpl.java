/*
 * Sends each inbound payload as one e-mail through the configured SMTP server, retrying failed
 * sends. Setters record the server, addresses, subject prefix and retry policy; process, run for
 * an incoming Mule event, returns quietly when the mailer is disabled or the payload is null, and
 * otherwise send loops over createMessage and attemptSend, sleeping between attempts, until one
 * succeeds or the loop is stopped. The mailer starts disabled, so enable must be called before
 * anything is sent, and the server and both addresses must be set or UnsetEntityException escapes
 * from send.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.ComponentNotFoundException;
import com.telviro.integrationagent.exceptions.EmptyStringArgumentException;
import com.telviro.integrationagent.exceptions.NoInboundEndpointException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.util.MailUtils;

import java.net.URI;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.mule.impl.RequestContext;

/**
 * <p>
 * Concrete implementation of {@link ConfiguredMailer ConfiguredMailer}.
 * </p>
 */
public class ConfiguredMailerImpl 
  extends IntegrationAgentObject 
  implements ConfiguredMailer
{

  /**
   * Read before every send attempt, so calling disable halts a retry loop before its next attempt.
   */
  private volatile boolean enabled;
  private URI serverUrl;
  private String toAddresses;
  private String fromAddress;
  private String subjectPrefix;
  /**
   * Stays 0 unless setRetry is called, but a retry only happens after setRetry, which rejects a
   * non-positive delay, so retry sleeps are always positive.
   */
  private long retryDelay;
  /**
   * Number of retries after the first send; 0 sends once and a negative value removes the limit.
   */
  private int retryAttempts;

  public ConfiguredMailerImpl()
  {
    super();
    disable();
  }

  // implements ConfiguredMailer
  public URI getMailQueue() throws ComponentNotFoundException, NoInboundEndpointException
  {
    // Resolves the Mule component hosting this object, then the URI of that component's inbound
    // endpoint.
    return getMuleHelper().getInboundEndpoint(
      getMuleHelper().getComponent(this)).getEndpointURI().getUri();
  }

  // implements ConfiguredMailer
  public void enable()
  {
    this.enabled = true;
  }

  // implements ConfiguredMailer
  public void disable()
  {
    this.enabled = false;
  }

  // implements ConfiguredMailer
  public void setServerUrl(final URI url)
  {
    if (url == null)
    {
      throw new NullArgumentException("url");
    }
    // Only an smtp scheme, in any letter case, is accepted; the URL is stored whole, and send uses
    // only its host and port.
    if (!"smtp".equalsIgnoreCase(url.getScheme()))
    {
      throw new IllegalArgumentException(LogMessages.NOT_SMTP_URL.getLogMessage(url.toString()));
    }
    this.serverUrl = url;
  }

  // implements ConfiguredMailer
  public void setToAddresses(final String addresses)
  {
    if (addresses == null)
    {
      throw new NullArgumentException("addresses");
    }
    // Whitespace-only strings are rejected, but the stored value keeps its original padding.
    if (addresses.trim().length() == 0)
    {
      throw new EmptyStringArgumentException("addresses");
    }
    this.toAddresses = addresses;
  }

  // implements ConfiguredMailer
  public void setFromAddress(final String address)
  {
    if (address == null)
    {
      throw new NullArgumentException("address");
    }
    if (address.trim().length() == 0)
    {
      throw new EmptyStringArgumentException("address");
    }
    this.fromAddress = address;
  }

  // implements ConfiguredMailer
  public void setSubjectPrefix(final String prefix)
  {
    this.subjectPrefix = prefix;
  }

  // implements ConfiguredMailer
  public void setRetry(long delayMillis, int numAttempts)
  {
    if (delayMillis <= 0)
    {
      throw new IllegalArgumentException(LogMessages.NONPOSITIVE_RETRY_DELAY
          .getLogMessage(Long.valueOf(delayMillis)));
    }
    this.retryDelay = delayMillis;
    this.retryAttempts = numAttempts;
  }

  /**
   * Synchronized, so one message is sent at a time per mailer and later events wait while retries
   * run.
   */
  public synchronized void process(ConfiguredMailer.InboundPayload payload)
      throws MessagingException
  {
    // Endpoint the current event arrived on, used for logging.
    String mailQueue = RequestContext.getEventContext().getEndpointURI().toString();

    getLogger().debug(LogMessages.MAIL_PROCESSING.getLogMessage(mailQueue));

    // Disabled mailers and null payloads are logged and dropped without throwing.
    if (!this.isEnabled())
    {
      getLogger().debug(LogMessages.MAIL_PROCESSING_DISABLED.getLogMessage(mailQueue));
      return;
    }
    if (payload == null)
    {
      getLogger().debug(LogMessages.MAIL_PROCESSING_NO_PAYLOAD.getLogMessage(mailQueue));
      return;
    }
    final ConfiguredMailer.InboundPayload inboundPayload;
    if (payload instanceof ConfiguredMailer.InboundPayload)
    {
      inboundPayload = payload;
    }
    else
    {
      inboundPayload = new InboundPayloadImpl(null, payload.toString());
    }
    // A MessagingException from send reaches the caller, and the success line is then not logged.
    this.send(inboundPayload);
    getLogger().debug(LogMessages.MAIL_PROCESSING_SUCCESS.getLogMessage(mailQueue));
  }

  //
  // Private instance methods
  //

  private boolean send(final ConfiguredMailer.InboundPayload payload) throws MessagingException
  {
    assert (payload != null);

    int attempt = 0;
    boolean successful = false;

    // Stops on success, once the limit is passed, once the mailer reports disabled, or once the
    // thread is interrupted. With retryAttempts 2 it sends up to three times, and with the default
    // 0 it sends once.
    while (!successful && !maxAttemptsExceeded(attempt) && isEnabled() && !Thread.currentThread().isInterrupted())
    {
      if (attempt > 0)
      {
        sleepBeforeRetry();
      }
      attempt++;
      // Server URL, session and message are rebuilt on each attempt, so a setServerUrl between
      // retries applies to the next attempt; URI.getPort gives -1 when the URL names no port.
      final URI serverUrl = this.getServerUrl();
      final Session session = MailUtils.createSmtpSession(serverUrl.getHost(), serverUrl.getPort(),
          false);
      // Built outside attemptSend's try, so a failure composing the message propagates at once
      // instead of being retried.
      final MimeMessage message = createMessage(session, payload);
      successful = attemptSend(session, message, serverUrl);
    }

    // Reached after exhausting attempts or after being disabled or interrupted mid-retry. The
    // caller gets a MessagingException naming the subject.
    if (!successful)
    {
      throw new MessagingException(LogMessages.MAIL_SENDING_RETRIES_EXCEEDED.getLogMessage(payload
          .getSubject()));
    }

    return true;
  }

  private MimeMessage createMessage(Session session, ConfiguredMailer.InboundPayload payload)
      throws MessagingException
  {
    assert (session != null);
    assert (payload != null);

    // Prefix null keeps the payload subject, possibly null; prefix "[alert] " with subject "disk
    // full" gives "[alert] disk full"; a null subject leaves the prefix alone.
    String fullSubject = this.getSubjectPrefix();
    if (fullSubject == null)
    {
      fullSubject = payload.getSubject();
    }
    else if (payload.getSubject() != null)
    {
      fullSubject += payload.getSubject();
    }

    return MailUtils.createMimeMessage(session, fullSubject, payload.getBody(), this
        .getToAddresses(), this.getFromAddress());
  }

  private boolean attemptSend(Session session, MimeMessage message, URI serverUrl)
      throws MessagingException
  {
    assert (session != null);
    assert (message != null);
    assert (serverUrl != null);

    getLogger().info(
        LogMessages.MAIL_SENDING.getLogMessage(message.getSubject(),
            MailUtils.getRecipients(message, ' '), serverUrl.toString()));

    try
    {
      MailUtils.send(session, message);

      getLogger().info(
          LogMessages.MAIL_SENDING_SUCCESS.getLogMessage(message.getSubject(),
              MailUtils.getRecipients(message, ' '), serverUrl.toString()));

      return true;
    }
    catch (MessagingException e)
    {
      // The failure is logged with its cause and turned into false, so send decides whether to
      // retry.
      getLogger().warn(
          LogMessages.MAIL_SENDING_FAILURE.getLogMessage(message.getSubject(),
              MailUtils.getRecipients(message, ' '), serverUrl.toString()), e);

      return false;
    }
  }

  private void sleepBeforeRetry()
  {
    long delay = this.getRetryDelay();
    // The delay is logged in whole seconds, so 1500 ms shows as 1.
    getLogger().info(LogMessages.MAIL_SENDING_RETRY.getLogMessage(Long.valueOf(delay / 1000)));
    try
    {
      Thread.sleep(delay);
    }
    catch (InterruptedException e)
    {
      // Restoring the interrupt flag makes the send loop's isInterrupted check end the retries,
      // after which send throws.
      Thread.currentThread().interrupt();
    }
  }

  private boolean maxAttemptsExceeded(int attempt)
  {
    int retryAttempts = this.getRetryAttempts();
    // Here attempt counts sends already made; with retryAttempts 1 the limit is exceeded once
    // attempt reaches 2.
    if (retryAttempts < 0)
    {
      return false;
    }
    return (attempt > retryAttempts);
  }

  
  //
  // Getters
  // 
  
  private boolean isEnabled()
  {
    return this.enabled;
  }

  private URI getServerUrl()
  {
    if (this.serverUrl == null)
    {
      throw new UnsetEntityException("serverUrl");
    }
    return this.serverUrl;
  }

  private String getToAddresses()
  {
    if (this.toAddresses == null)
    {
      throw new UnsetEntityException("toAddresses");
    }
    return this.toAddresses;
  }

  private String getFromAddress()
  {
    if (this.fromAddress == null)
    {
      throw new UnsetEntityException("fromAddress");
    }
    return this.fromAddress;
  }

  private String getSubjectPrefix()
  {
    return this.subjectPrefix;
  }

  private long getRetryDelay()
  {
    return this.retryDelay;
  }

  private int getRetryAttempts()
  {
    return this.retryAttempts;
  }

}
