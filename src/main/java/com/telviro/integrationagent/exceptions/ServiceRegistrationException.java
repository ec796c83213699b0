package com.telviro.integrationagent.exceptions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;

/**
 * Collects a list of Integration Service registration problems reported by
 * the server at the given URL; the message lists one line per service.
 */
public class ServiceRegistrationException extends AgentException {

	/**
	 * sw holds the text; buf writes into it and must be flushed before sw is read.
	 */
	private StringWriter sw;
	private BufferedWriter buf;
	private URI url;
	
	public ServiceRegistrationException(URI url) {
		this.url = url;
		sw = new StringWriter();
		buf = new BufferedWriter(sw);
		writeLine(LogMessages.SERVICE_REGISTRATION.getLogMessage(url));
	}
	
	public void addService(String domain, String name, String reason) {
		writeLine(LogMessages.SERVICE_REGISTRATION_REASON.getLogMessage(domain, name, reason));
	}

	/**
	 * Flushes first so lines written since the last read appear; returns null if that fails.
	 */
	public String getMessage(){
		try{
			buf.flush();
			return sw.toString();
		}catch(Exception ex){
			return null;
		}
	}
	
	private void writeLine(String str){
		try{
			buf.write(str);
			buf.newLine();
		}catch(IOException ioe){}
	}
	
	public URI getUrl() {
		return url;
	}
}
