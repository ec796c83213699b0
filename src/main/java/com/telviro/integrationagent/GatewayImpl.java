/*
 * Base for gateways that receive on a Mule inbound endpoint bound to a URI. setUrl lets the
 * subclass record the URL through populateUrl, then swaps the endpoint on this object's Mule
 * component descriptor, removing the old endpoint before a new one is created at the URL.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.ComponentNotFoundException;
import com.telviro.integrationagent.exceptions.EndpointConnectionException;
import com.telviro.integrationagent.exceptions.EndpointRemovalException;
import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.net.URI;
import java.net.URISyntaxException;

import org.mule.umo.UMOException;
import org.mule.umo.endpoint.UMOEndpoint;

/**
 * <p>
 * Base class for gateways.
 * </p>
 */
public abstract class GatewayImpl extends IntegrationAgentObject implements Gateway
{

  private UMOEndpoint endpoint;
  private URI url;

  // implements Gateway
  public void setUrl(final URI url) throws Exception
  {
    if (url == null)
    {
      throw new NullArgumentException("url");
    }

    getSysLogger().debug(LogMessages.GATEWAY_CONNECT.getLogMessage(url));
    try
    {
      // populateUrl runs before the unchanged-URL check, so the subclass sees every call, even one
      // that keeps the endpoint.
      populateUrl(url);
      // An unchanged URL keeps its endpoint: Mule closes an HTTP receiver's port only once its
      // accepting thread wakes, so a new receiver on the same port could not bind at once.
      if (endpoint != null && url.equals(this.url))
      {
        return;
      }
      if (endpoint != null)
      {
        this.removeEndpoint(endpoint);
        // Cleared before creation because createEndpoint asserts that no endpoint is held; if
        // creation then fails, endpoint stays null and the next call rebuilds it even for the same
        // URL.
        endpoint = null;
      }
      endpoint = this.createEndpoint(url);
      this.url = url;
      getSysLogger().info(LogMessages.GATEWAY_CONNECT_SUCCESS.getLogMessage(url));
    }
    catch (Exception e)
    {
      getSysLogger().error(LogMessages.GATEWAY_CONNECT_FAILURE.getLogMessage(url), e);
      throw e;
    }
  }

  protected void removeEndpoint(UMOEndpoint endpoint) throws ComponentNotFoundException, EndpointRemovalException
  {
    assert (endpoint != null);
    getMuleHelper().removeInboundEndpoint(
        getMuleHelper().getComponent(this).getDescriptor(), 
        endpoint);
  }

  /**
   * Passes the current endpoint on, so it needs a prior successful setUrl; the overload asserts
   * that the endpoint is non-null.
   */
  protected void removeEndpoint() throws ComponentNotFoundException, EndpointRemovalException
  {
    this.removeEndpoint(endpoint);
  }

  protected UMOEndpoint createEndpoint(URI url) throws ComponentNotFoundException,
      UMOException, URISyntaxException, EndpointConnectionException
  {
    assert (endpoint == null);
    assert (url != null);
    return getMuleHelper().addEndpoint(
        getMuleHelper().getComponent(this).getDescriptor(), url);
  }

  protected abstract void populateUrl(URI url);

}
