package com.telviro.integrationagent.services;

import com.telviro.integrationagent.config.ServiceConfig;
import com.telviro.integrationagent.exceptions.EmptyStringArgumentException;
import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * Default implementation of the ServiceStats interface.
 */
public class ServiceStatsImpl
  implements ServiceStats
{
  private URI url;
  private String domain;
  private String name;
  private Set<ServiceConfig.ClientType> clients;
  private Date startTimestamp;
  private RuntimeState runtimeState;
  private Date lastChangeTimestamp;
  private Date lastRequestTimestamp; //may be null
  private long receivedRequestCount;
  private long processedRequestCount;
  private long processingRequestCount;
  private long inboundNormalQueueSize;
  private long inboundHighQueueSize;
  private long outboundNormalQueueSize;
  private long outboundHighQueueSize;
  
  /**
   * 
   * @param url If null, a NullArgumentException will be thrown.
   * 
   * 
   * @param domain If null, a NullArgumentException will be thrown.
   * If the empty string, an EmptyStringArgumentException will be thrown.
   * Whitespace is not trimmed.
   * 
   * 
   * @param name If null, a NullArgumentException will be thrown.
   * If the empty string, an EmptyStringArgumentException will be thrown.
   * Whitespace is not trimmed.
   * 
   * 
   * @param clients If null, an NullArgumentException will be thrown.
   * 
   * 
   * @param startTimestamp If null, an NullArgumentException will be thrown.
   * 
   * 
   * @param runtimeState If null, an NullArgumentException will be thrown.
   * 
   * 
   * @param lastChangeTimestamp If null, an NullArgumentException will be thrown.
   * 
   * 
   * @param lastRequestTimestamp May be null.
   * 
   * 
   * @param inboundNormalQueueSize If less than 0, an IllegalArgumentException 
   * will be thrown.
   * 
   * 
   * @param inboundHighQueueSize If less than 0, an IllegalArgumentException 
   * will be thrown.
   * 
   * 
   * @param outboundNormalQueueSize If less than 0, an IllegalArgumentException 
   * will be thrown.
   * 
   * 
   * @param outboundHighQueueSize If less than 0, an IllegalArgumentException 
   * will be thrown.
   * 
   * 
   * @throws NullArgumentException when a null value is passed for a 
   * parameter that disallows the value.
   * @throws EmptyStringArgumentException when a blank string is passed for a 
   * parameter that disallows blanks.
   * @throws IllegalArgumentException when a negative queue size is 
   * provided.
   */
  public ServiceStatsImpl(URI url
                          ,String domain
                          ,String name
                          ,Set<ServiceConfig.ClientType> clients
                          ,Date startTimestamp
                          ,RuntimeState runtimeState
                          ,Date lastChangeTimestamp
                          ,Date lastRequestTimestamp
                          ,long receivedRequestCount
                          ,long processedRequestCount
                          ,long processingRequestCount
                          ,long inboundNormalQueueSize
                          ,long inboundHighQueueSize
                          ,long outboundNormalQueueSize
                          ,long outboundHighQueueSize) 
  {
    // All checks run before any setter is called, so the setters' asserts always hold for a built
    // instance; those asserts only fire when assertions are enabled.
    if (url == null)
      throw new NullArgumentException("url");
    if (domain == null)
      throw new NullArgumentException("domain");
    // A whitespace-only domain such as "   " is rejected, but an accepted value is stored
    // untrimmed: " ops " stays " ops ".
    if (domain.trim().length() == 0)
      throw new EmptyStringArgumentException("domain");
    if (name == null)
      throw new NullArgumentException("name");
    // Same rule as domain: blank is rejected, surrounding whitespace is kept.
    if (name.trim().length() == 0)
      throw new EmptyStringArgumentException("name");
    if (clients == null)
      throw new NullArgumentException("clients");
    if (startTimestamp == null)
      throw new NullArgumentException("startTimestamp");
    if (runtimeState == null)
      throw new NullArgumentException("runtimeState");
    if (lastChangeTimestamp == null)
      throw new NullArgumentException("lastChangeTimestamp");
    // Only the four queue sizes are range-checked; the three request counts are stored as given,
    // negative values included.
    if (inboundNormalQueueSize < 0)
      throw new IllegalArgumentException(
        LogMessages.SERVICE_STATS_INVALID_INBOUND_NORMAL_QUEUE_SIZE
          .getLogMessage(inboundNormalQueueSize));
    if (inboundHighQueueSize < 0)
      throw new IllegalArgumentException(
        LogMessages.SERVICE_STATS_INVALID_INBOUND_HIGH_QUEUE_SIZE
          .getLogMessage(inboundHighQueueSize));
    if (outboundNormalQueueSize < 0)
      throw new IllegalArgumentException(
        LogMessages.SERVICE_STATS_INVALID_OUTBOUND_NORMAL_QUEUE_SIZE
          .getLogMessage(outboundNormalQueueSize));
    if (outboundHighQueueSize < 0)
      throw new IllegalArgumentException(
        LogMessages.SERVICE_STATS_INVALID_OUTBOUND_HIGH_QUEUE_SIZE
          .getLogMessage(outboundHighQueueSize));

    setUrl(url);  
    setDomain(domain);
    setName(name);
    setClients(clients);
    setStartTimestamp(startTimestamp);
    setRuntimeState(runtimeState);
    setLastChangeTimestamp(lastChangeTimestamp);
    // A null lastRequestTimestamp leaves the field null, and getLastRequestTimestamp then returns
    // null.
    if (lastRequestTimestamp!=null)
      setLastRequestTimestamp(lastRequestTimestamp);

    // No relation between received, processed and processing counts is enforced.
    setReceivedRequestCount(receivedRequestCount);
    setProcessedRequestCount(processedRequestCount);
    setProcessingRequestCount(processingRequestCount);
    setInboundNormalQueueSize(inboundNormalQueueSize);
    setInboundHighQueueSize(inboundHighQueueSize);
    setOutboundNormalQueueSize(outboundNormalQueueSize);
    setOutboundHighQueueSize(outboundHighQueueSize);
  }
  
  @Override
  public String getDomain()
  {
    return domain;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public Set<ServiceConfig.ClientType> getClients()
  {
    // This is the read-only view built in setClients, not a copy. Callers cannot modify through
    // it, but later changes to the set passed to the constructor still show here.
    return clients;
  }

  @Override
  public Date getStartTimestamp()
  {
    // Returns a copy each call, so a caller changing the returned Date cannot alter the stored
    // start time.
    return (Date)startTimestamp.clone();
  }

  @Override
  public RuntimeState getRuntimeState()
  {
    return runtimeState;
  }

  @Override
  public Date getLastChangeTimestamp()
  {
    return (Date)lastChangeTimestamp.clone();
  }

  @Override
  public Date getLastRequestTimestamp()
  {
    // Null is passed through unchanged; otherwise a copy is returned, as for the other timestamps.
    return lastRequestTimestamp!=null ? (Date)lastRequestTimestamp.clone() : null;
  }

  @Override
  public long getReceivedRequestCount()
  {
    return receivedRequestCount;
  }

  @Override
  public long getProcessedRequestCount()
  {
    return processedRequestCount;
  }

  @Override
  public long getProcessingRequestCount()
  {
    return processingRequestCount;
  }

  @Override
  public long getInboundNormalQueueSize()
  {
    return inboundNormalQueueSize;
  }

  @Override
  public long getInboundHighQueueSize()
  {
    return inboundHighQueueSize;
  }

  @Override
  public long getOutboundNormalQueueSize()
  {
    return outboundNormalQueueSize;
  }

  @Override
  public long getOutboundHighQueueSize()
  {
    return outboundHighQueueSize;
  }

  private void setDomain(String domain)
  {
    assert domain != null;
    assert domain.trim().length() > 0; //must not be empty/blank
    
    this.domain = domain;
  }

  private void setName(String name)
  {
    assert name != null;
    assert name.trim().length() > 0; //must not be empty/blank
    
    this.name = name;
  }

  private void setClients(Set<ServiceConfig.ClientType> clients)
  {
    assert clients != null;
    
    // Wraps the caller's set without copying it, so membership always follows that set.
    this.clients = Collections.unmodifiableSet(clients);
  }

  private void setStartTimestamp(Date startTimestamp)
  {
    assert startTimestamp != null;
    
    // Stores a copy, so the caller changing its own Date afterwards does not change these stats.
    this.startTimestamp = (Date)startTimestamp.clone();
  }

  private void setRuntimeState(RuntimeState runtimeState)
  {
    assert runtimeState != null;
    
    this.runtimeState = runtimeState;
  }

  private void setLastChangeTimestamp(Date lastChangeTimestamp)
  {
    assert lastChangeTimestamp != null;
    
    // Copied for the same reason as startTimestamp.
    this.lastChangeTimestamp = (Date)lastChangeTimestamp.clone();
  }

  private void setLastRequestTimestamp(Date lastRequestTimestamp)
  {
    assert lastRequestTimestamp != null;
    
    // Only called with a non-null value; the null case is handled by leaving the field unset.
    this.lastRequestTimestamp = (Date)lastRequestTimestamp.clone();
  }

  private void setReceivedRequestCount(long receivedRequestCount)
  {
    this.receivedRequestCount = receivedRequestCount;
  }

  private void setProcessedRequestCount(long processedRequestCount)
  {
    this.processedRequestCount = processedRequestCount;
  }

  private void setProcessingRequestCount(long processingRequestCount)
  {
    this.processingRequestCount = processingRequestCount;
  }

  private void setInboundNormalQueueSize(long inboundNormalQueueSize)
  {
    assert inboundNormalQueueSize >= 0;
    
    this.inboundNormalQueueSize = inboundNormalQueueSize;
  }

  private void setInboundHighQueueSize(long inboundHighQueueSize)
  {
    assert inboundHighQueueSize >= 0;
    
    this.inboundHighQueueSize = inboundHighQueueSize;
  }

  private void setOutboundNormalQueueSize(long outboundNormalQueueSize)
  {
    assert outboundNormalQueueSize >= 0;
    
    this.outboundNormalQueueSize = outboundNormalQueueSize;
  }

  private void setOutboundHighQueueSize(long outboundHighQueueSize)
  {
    assert outboundHighQueueSize >= 0;
    
    this.outboundHighQueueSize = outboundHighQueueSize;
  }

  @Override
  public URI getUrl()
  {
    // URI instances are immutable, so the field is returned directly without a copy.
    return url;
  }

  private void setUrl(URI url)
  {
    assert url != null;
    
    this.url = url;
  }
}
