package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.ComponentNotFoundException;
import com.telviro.integrationagent.exceptions.EndpointConnectionException;

import java.net.URI;
import java.net.URISyntaxException;

import org.mule.umo.UMOException;
import org.mule.umo.endpoint.UMOEndpoint;

/**
 * Implementation of a web-service {@link Gateway}.  This implementation
 * adds an Axis endpoint and otherwise provides only basic service functionality.
 */
public abstract class WebServiceGatewayImpl extends GatewayImpl
	{
	//----------------------------------------------------------------
	// GatewayImpl overrides
	//----------------------------------------------------------------

	/**
	 * @see GatewayImpl#populateUrl(URI)
	 */
	protected void populateUrl(URI url)
		{
		}

	/**
	 * @see GatewayImpl#createEndpoint(URI)
	 */
	protected UMOEndpoint createEndpoint(URI url)
	throws ComponentNotFoundException, UMOException, URISyntaxException,
	EndpointConnectionException
		{
		assert url != null;
		// The Axis endpoint is added to the descriptor of the Mule component registered for this
		// gateway. populateUrl does nothing, so the URL is used unchanged.
		return getMuleHelper().addAxisEndpoint(
			getMuleHelper().getComponent(this).getDescriptor(),
			url);
		}
	}
