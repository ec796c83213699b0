package com.telviro.integrationagent.exceptions;

/**
 * An Integration Service could not be created. It carries the domain and name
 * of the service.
 */
public class ServiceCreationException extends AgentException {

	private final String domain;

	private final String name;

	/**
	 * domain and name fill {0} and {1}; cause holds the creation failure.
	 */
	public ServiceCreationException(String domain, String name, Throwable cause) {
		super(LogMessages.SERVICE_CREATION.getLogMessage(domain, name), cause);
		this.domain = domain;
		this.name = name;
	}

	protected ServiceCreationException(String message, String domain, String name) {
		super(message);
		this.domain = domain;
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public String getName() {
		return name;
	}

}
