/*
 * Formats MULTIPLE_SERVICES_IN_DOMAIN with the Event Domain that holds more than one Integration
 * Service.
 */
package com.telviro.integrationagent.exceptions;

public class MultipleServicesInDomainException extends AgentException {

	public MultipleServicesInDomainException(String domain) {
		super(LogMessages.MULTIPLE_SERVICES_IN_DOMAIN.getLogMessage(domain));
	}

}
