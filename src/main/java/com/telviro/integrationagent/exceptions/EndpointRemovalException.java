/*
 * Reports that an endpoint could not be removed from a component, naming the endpoint URI and the
 * component's descriptor name and keeping the cause; a null comp or endpoint fails while the
 * message is built.
 */
package com.telviro.integrationagent.exceptions;

import org.mule.umo.UMOComponent;
import org.mule.umo.endpoint.UMOEndpoint;

public class EndpointRemovalException extends AgentException
{
    public EndpointRemovalException(UMOComponent comp, UMOEndpoint endpoint,
            Throwable cause)
    {
        super(
                LogMessages.ENDPOINT_REMOVAL.getLogMessage(endpoint.getEndpointURI().getUri(), 
                        comp.getDescriptor().getName()), cause);
    }
}
