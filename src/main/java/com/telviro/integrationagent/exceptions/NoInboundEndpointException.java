/*
 * Builds its message from the component's descriptor name, so both the component and its
 * descriptor must be non-null.
 */
package com.telviro.integrationagent.exceptions;

import org.mule.umo.UMOComponent;

public class NoInboundEndpointException extends AgentException {
	
	public NoInboundEndpointException(UMOComponent comp) {
		super(LogMessages.NO_INBOUND_ENDPOINT.getLogMessage(comp.getDescriptor().getName()));
	}

}
