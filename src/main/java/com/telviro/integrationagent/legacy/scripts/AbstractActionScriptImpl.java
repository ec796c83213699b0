/*
 * Holds one configured action script: a required method, an optional name and subclass, and the
 * script text. It is read either from an XML element's attributes and script child or from plain
 * strings, and is run against an APXML message. Both constructors store the fields through the
 * private setters and build the id last, because the id is formatted from those stored values. run
 * copies the message's tokens, method, subclass and full text into a new BeanShell interpreter as
 * variables, executes the script, and turns the exported log text and response XML into an Output.
 */
package com.telviro.integrationagent.legacy.scripts;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLMessageImpl;
import com.telviro.integrationagent.apxml.APXMLToken;
import com.telviro.integrationagent.exceptions.LegacyScriptExecutionException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.StringUtils;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Node;

public abstract class AbstractActionScriptImpl implements ActionScript {
	private String name;
	private String method;
	private String subclass;
	private String script;
	private String id;

	/**
	 * Filled only by run; a value the script did not export stays null.
	 */
	private class OutputImpl implements Output {
		APXMLMessage response;
		String logMessage;
		
		public APXMLMessage getResponse () {
			return this.response;
		}
		
		public String getLogMessage() {
			return this.logMessage;
		}
	}
	
	/**
	 * Example id: name Ping, method Send and no subclass give "Name: Ping, Method: Send, Subclass:
	 * null", since MessageFormat prints a null argument as null.
	 */
	private static final String ID_TEMPLATE = "Name: {0}, Method: {1}, Subclass: {2}";
	// Prefix used for APXML data tokens
	private static final String DATA_TAG_PREFIX = "APDT_";
	// Tokens for data being imported into the script interpreter
	private static final String IMPORT_APXML_MESSAGE_METHOD = "APXML_MESSAGE_METHOD";
	private static final String IMPORT_APXML_MESSAGE_SUBCLASS = "APXML_MESSAGE_SUBCLASS";
	private static final String IMPORT_APXML_MESSAGE = "APXML_MESSAGE";
	// Tokens for data being exported from the script interpreter
	private static final String EXPORT_LOG = "AGENT_LOG_MESSAGE";
	private static final String EXPORT_APXML_RESPONSE = "APXML_RESPONSE";
	private static final String NAME_XPATH = "@name";
	private static final String METHOD_XPATH = "@method";
	private static final String SUBCLASS_XPATH = "@subclass";
	private static final String SCRIPT_XPATH = "script";

	/**
	 * Builds the action script from the attributes and script child of the given node.
	 */
	protected AbstractActionScriptImpl(Node node) {
		if (null == node) {
			throw new NullArgumentException("node");
		}
		Node nameNode = node.selectSingleNode(NAME_XPATH);
		Node methodNode = node.selectSingleNode(METHOD_XPATH);
		Node subclassNode = node.selectSingleNode(SUBCLASS_XPATH);
		Node scriptNode = node.selectSingleNode(SCRIPT_XPATH);

		// The name is stored before the method check so the NO_METHOD message can include it; a
		// missing name attribute leaves it null.
		this.setName((nameNode != null) ? nameNode.getText() : null);

		// A missing or whitespace-only method attribute rejects the element, while name, subclass
		// and script are optional.
		if ((methodNode == null) || (methodNode.getText().trim().length() == 0)) {
			throw new IllegalArgumentException(LogMessages.NO_METHOD
					.getLogMessage(node.getName(), this.getName()));
		}
		this.setMethod(methodNode.getText());

		this.setSubclass((subclassNode != null) ? subclassNode.getText() : null);

		// Without a script child the script is the empty string, so getScript's non-null rule
		// still holds.
		this.setScript((scriptNode != null) ? scriptNode.getText() : "");
		// Must come after all setters, because the id is formatted from the stored name, method
		// and subclass.
		this.setId();
	}

	protected AbstractActionScriptImpl(String name, String method, String subclass,
			String script) {
		StringUtils.ensureNonEmpty("method", method);
		// The script may be empty but not null, matching the element constructor's empty default.
		if (null == script) {
			throw new NullArgumentException("script");
		}
		
		this.setName(name);
		this.setMethod(method);
		this.setSubclass(subclass);
		this.setScript(script);
		this.setId();
	}

	public String getId() {
		assert (null != this.id);
		assert (this.id.length() > 0);
		assert (this.id.trim().length() == this.id.length());
		
		return this.id;
	}

	public String getName() {
		assert(null == this.name || (this.name.length() > 0 && this.name.trim().length() == this.name.length()));
		
		return this.name;
	}

	public String getMethod() {
		assert(null != this.method);
		assert(this.method.trim().length() == this.method.length());
		assert(this.method.length() > 0);
		
		return this.method;
	}

	public String getSubclass() {
		assert(null == this.subclass || (this.subclass.length() > 0
				&& this.subclass.trim().length() == this.subclass.length()));
		
		return this.subclass;
	}

	public String getScript() {
		assert(null != this.script);
		
		return this.script;
	}

	public Output run(APXMLMessage apxml) throws LegacyScriptExecutionException,
			DocumentException {
		// A new interpreter is made on each call, so no script variables carry over between runs.
		BeanShellScriptInterpreter interpreter = new BeanShellScriptInterpreter();
		OutputImpl output = new OutputImpl();
		Map<String,String> importVariables = new HashMap<String,String>();
		
		/* Iterate over the data tokens and build the imports to the script interpreter.
		 *  Each data token is treated by the scripts as a variable.  Additionally, the
		 *   message method, subclass (if any) and the whole message are imported. */
		Iterator<APXMLToken> tokenIterator = apxml.getTokens();
		// Each token key K becomes the variable APDT_K: a token host with value db1 is seen by the
		// script as APDT_host holding "db1", and a repeated key keeps its last value.
		while(tokenIterator.hasNext()){
			APXMLToken token = tokenIterator.next();
			importVariables.put(DATA_TAG_PREFIX + token.getKey(), token.getValue());
		}
		importVariables.put(IMPORT_APXML_MESSAGE_METHOD, apxml.getMethod());
		// Without a subclass the variable is left unset rather than bound to null.
		if(null != apxml.getSubclass()){
			importVariables.put(IMPORT_APXML_MESSAGE_SUBCLASS, apxml.getSubclass());
		}
		// The whole message is passed as its toString text, not as an object.
		importVariables.put(IMPORT_APXML_MESSAGE, apxml.toString());

		Set<String> exportVariables = new HashSet<String>();
		exportVariables.add(EXPORT_APXML_RESPONSE);
		exportVariables.add(EXPORT_LOG);
		
		// Only these two names are read back after execution; any other script variable is
		// dropped.
		interpreter.initialize(importVariables, exportVariables);
		Map<String,String> result = interpreter.execute(this.getScript());
		/* Map the exported variables into the Output; the response only if non-null and not empty.*/
		if(null != result && result.containsKey(EXPORT_LOG)){
			output.logMessage = result.get(EXPORT_LOG);
		}
		if(null != result && result.containsKey(EXPORT_APXML_RESPONSE)){
			String xmlMessage = result.get(EXPORT_APXML_RESPONSE);
			// Blank or whitespace-only response text counts as no response and leaves getResponse
			// null; other text is parsed into a new APXML message.
			if((null != xmlMessage) && (xmlMessage.trim().length() > 0)){
				/*create and return apxml message if one was found*/
				StringReader reader = new StringReader(xmlMessage);
				APXMLMessage msg = new APXMLMessageImpl(reader);
				output.response = msg;				
			}			
		}
		return output;
	}

	private void setName(String name) {
		this.name = StringUtils.normalize(name);
	}

	private void setMethod(String method) {
		// Both constructors check the method before calling this, so these assertions only restate
		// that precondition.
		assert(null != method);
		assert(method.trim().length() > 0);
		this.method = StringUtils.normalize(method);
	}

	private void setSubclass(String subclass) {
		this.subclass = StringUtils.normalize(subclass);
	}

	private void setScript(String script) {
		assert(null != script);
		this.script = script;
	}

	private void setId() {
		// The trim supports getId's assertion that the id has no surrounding whitespace.
		this.id = MessageFormat.format(ID_TEMPLATE, this.getName(),
				this.getMethod(), this.getSubclass()).trim();
	}
}
