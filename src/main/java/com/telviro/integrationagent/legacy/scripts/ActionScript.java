package com.telviro.integrationagent.legacy.scripts;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.exceptions.LegacyScriptExecutionException;

import org.dom4j.DocumentException;

/**
 * A script bound to an APXML method and optional subclass. run executes it against one message and
 * returns the script's outputs.
 */
public interface ActionScript {
	public String getId();

	public String getName();

	public String getMethod();

	public String getSubclass();

	public String getScript();

	public Output run(APXMLMessage apxml) throws LegacyScriptExecutionException,
			DocumentException;

	/**
	 * The Output interface defines the methods for getting the response
	 * message and log message produced by running a script.
	 */
	public interface Output{
		public APXMLMessage getResponse();
		public String getLogMessage();
	}

}
