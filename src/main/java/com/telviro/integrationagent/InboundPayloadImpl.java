package com.telviro.integrationagent;

import java.io.Serializable;

/**
 * The subject and body of a mail for the {@link ConfiguredMailer}. The subject
 * may be null.
 */
public class InboundPayloadImpl implements ConfiguredMailer.InboundPayload, Serializable
{
  private final String subject;

  private final String body;

  public InboundPayloadImpl(String subject, String body)
  {
    this.subject = subject;
    this.body = body;
  }

  public String getSubject()
  {
    return subject;
  }

  public String getBody()
  {
    return body;
  }
}
