/*
 * Holds the message templates of the configuration code as enum constants. Each constant stores
 * one MessageFormat pattern, set once by its constructor, and getLogMessage fills the pattern's
 * numbered placeholders with the caller's arguments in the order given. Callers pass values by
 * position, so the arguments must follow the placeholder numbers of the chosen constant.
 */
package com.telviro.integrationagent.config;

import java.text.MessageFormat;

/**
 * Log and exception messages used by the configuration classes.
 *
 * @see com.telviro.integrationagent.config.IAConfigImpl
 * @see com.telviro.integrationagent.config.DataMapImpl
 * @see com.telviro.integrationagent.config.ServiceConfigImpl
 */
public enum LogMessages implements com.telviro.integrationagent.log.LogMessages {
	//	I A   C O N F I G   I M P L
	//---------------------------------------------------------------------------------------------------
	BAD_BASE_DIR("The base directory {0} does not exist or is not a directory."),
	DECRYPT_ACCESS_PASSWORD_FAILURE("Unable to read or decrypt the access password file {0}."),
	DECRYPT_PROXY_PASSWORD_FAILURE("Unable to read or decrypt the proxy password file {0}.  An empty password will be used."),
	DECRYPT_WS_PASSWORD_FAILURE("Unable to read or decrypt the Web Services password file {0}.  An empty password will be used."),
	PARSING_SERVER_URLS_BEGIN("Parsing the server URLs."),
	PARSING_SERVER_URLS_END("Finished parsing the server URLs."),
	PARSING_SERVER_URL("Parsing the server URL {0}."),
	PARSING_SERVER_URL_SUCCESS("Successfully parsed the server URL {0}."),
	PARSING_SERVER_URL_FAILURE("Unable to parse the server URL {0}; it will be ignored."),
	PARSING_CLIENT_IPS_BEGIN("Parsing the allowed client IP addresses."),
	PARSING_CLIENT_IP("Parsing the client IP address {0}."),
	PARSING_CLIENT_IP_SUCCESS("Successfully parsed the client IP address {0}."),
	PARSING_CLIENT_IP_FAILURE("Unable to parse the client IP address {0}; it will be ignored."),
	/**
	 * These take no placeholders, so callers can call getLogMessage with no arguments and get the
	 * text unchanged.
	 */
	PARSING_CLIENT_IPS_DISJUNCTION("A request is accepted when it comes from any one of the allowed client IP addresses."),
	PARSING_CLIENT_IPS_DISABLED("IP authentication is disabled, so requests are accepted from any client IP address."),
	PARSING_CLIENT_IPS_END("Finished parsing the allowed client IP addresses."),
	PASSWORD_AUTHENTICATION_ENABLED("Password authentication is enabled."),
	PASSWORD_AUTHENTICATION_DISABLED("Password authentication is disabled."),
	SERVICE_GATEWAY_BAD_PARAMETER("The service gateway host must not be localhost, so the address {0} is used instead."),
	PARSING_SERVICE_CONFIGS_BEGIN("Parsing the Integration Service configurations in {0}."),
	PARSING_SERVICE_CONFIGS_END("Finished parsing the Integration Service configurations in {0}."),
	PARSING_SERVICE_CONFIG_PATH("Parsing the Integration Service configuration {0}."),
	PARSING_SERVICE_CONFIG_SUCCESS("Successfully parsed the Integration Service configuration {0}."),
	PARSING_SERVICE_CONFIG_FAILURE("Unable to parse the Integration Service configuration {0}; it will be ignored."),
	/**
	 * This is the only template here that takes two arguments, and they read in order: first the
	 * path as written, then the path it resolves to.
	 */
	PARSING_SERVICE_CONFIG_RESOLVED("The Integration Service configuration path {0} resolves to {1}."),
	PARSING_AUTOLOADED_SERVICE_CONFIGS_BEGIN("Parsing the autoloaded Integration Service configurations in {0}."),
	PARSING_AUTOLOADED_SERVICE_CONFIG_PATH("Parsing the autoloaded Integration Service configuration {0}."),
	PARSING_AUTOLOADED_SERVICE_CONFIG_SUCCESS("Successfully parsed the autoloaded Integration Service configuration {0}."),
	/**
	 * This takes three arguments: first the configuration file, then the two values shown in
	 * parentheses as the service already configured.
	 */
	PARSING_AUTOLOADED_SERVICE_CONFIG_DUPLICATE("The autoloaded Integration Service configuration {0} is ignored because the Integration Service ({1},{2}) is already configured."),
	PARSING_AUTOLOADED_SERVICE_CONFIG_FAILURE("Unable to parse the autoloaded Integration Service configuration {0}; it will be ignored."),
	PARSING_AUTOLOADED_SERVICE_CONFIGS_IGNORE("The autoloaded Integration Service configurations directory {0} does not exist or is not a directory, so it is ignored."),
	PARSING_AUTOLOADED_SERVICE_CONFIGS_END("Finished parsing the autoloaded Integration Service configurations in {0}."),
	//	S E R V I C E   C O N F I G   I M P L
	//---------------------------------------------------------------------------------------------------
	SERVICE_CONFIG_INVALID("The Integration Service ({0},{1}) configured in {2} is invalid and will be deployed in the ERROR state."),
	/**
	 * validate passes the RuntimeState object itself as {2}. MessageFormat prints an argument that
	 * is not a number or date with its toString.
	 */
	SERVICE_CONFIG_BAD_INITIAL_STATE("The Integration Service ({0},{1}) cannot start in the state {2}; it will be deployed in the ERROR state."),
	//	D A T A   M A P   I M P L
	//---------------------------------------------------------------------------------------------------
	PARSING_MAPPED_INPUT("Parsing the mapped input {0}"),
	NOT_MAPPED_INPUT("Expecting a mapped-input element, but instead encountered <{0}>."),
	NO_AGENT_CLIENT_ID("The data map submission does not have an agent_client_id as its first token."),
	NO_METHOD("The mapped-input element must have a method attribute."),
	PARSING_PARAMETER("Parsing the parameter {0}"),
	/**
	 * In a MessageFormat pattern a lone single quote starts quoted text, so each quote is doubled
	 * here. The formatted message shows 'string' and 'numeric' with single quotes.
	 */
	UNRECOGNIZED_TYPE("Unrecognized parameter type {0}.  Recognized types are ''string'' and ''numeric''."),
	EMPTY_NAME("The parameter name must not be empty.");

	/**
	 * Only the raw pattern is kept, so each call to getLogMessage parses it again.
	 */
	private String logMessage;

	private LogMessages (String logMessage) {
		setLogMessage(logMessage);
	}

	@Override
	public String getLogMessage (Object ... params) {
		// When fewer arguments are given than the pattern uses, MessageFormat leaves the missing
		// placeholders, such as {2}, as literal text. Extra arguments are ignored.
		return MessageFormat.format(logMessage, params);
	}

	private void setLogMessage (String logMessage) {
		// The null check runs only when the JVM has assertions enabled. Without them a null
		// pattern is stored and only surfaces when getLogMessage formats it.
		assert logMessage != null;
		this.logMessage = logMessage;
	}
}
