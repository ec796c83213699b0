/*
 * Names the runtime class of the object that failed XML serialisation, or "null" when the object
 * is null, and exposes a SOAP fault.
 */
package com.telviro.integrationagent.exceptions;

public class SerializationException extends AgentException implements SOAPAware {
	
	public SerializationException(Object obj, Throwable cause) {
		super(LogMessages.SERIALIZATION.getLogMessage((obj != null ? obj.getClass() : "null")), cause);
	}

	public FaultInfo getFaultInfo() {
		return new FaultInfoImpl(this);
	}

}
