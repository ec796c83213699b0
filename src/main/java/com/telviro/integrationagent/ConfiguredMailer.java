/*
 * Declares a mail sender configured with a server, addresses, subject prefix and retry policy,
 * which can be enabled or disabled and reports the queue URI it reads from; InboundPayload carries
 * subject and body.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.ComponentNotFoundException;
import com.telviro.integrationagent.exceptions.NoInboundEndpointException;

import java.net.URI;

public interface ConfiguredMailer
{

  public URI getMailQueue() throws ComponentNotFoundException, NoInboundEndpointException;

  public void enable();

  public void disable();

  public void setServerUrl(URI url);
  
  public void setToAddresses(String addresses);
  
  public void setFromAddress(String address);
  
  public void setSubjectPrefix(String prefix);

  public void setRetry(long delayMillis, int numAttempts);

  public interface InboundPayload
  {
    public String getSubject();

    public String getBody();
  }

}
