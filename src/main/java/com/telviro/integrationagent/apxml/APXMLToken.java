package com.telviro.integrationagent.apxml;

import java.io.Serializable;

/** Represents a single transaction token in an APXML document. */
public interface APXMLToken extends Serializable
{
	/** Returns the key of this token. */
	String getKey();

	/** Returns the value of this token. */
	String getValue();
	
	/** Returns the type of this token. */
	Type getType();

	
	/** 
	 * Represents the type of an APXMLToken.
	 *
	 */
	public static enum Type
	{
		/** 
		 * Default type.  A token of this type is written
		 * without a type attribute.
		 */
		AUTO, 
		
		/** 
		 * Indicates that this token should be treated as a string.
		 */
		STRING, 
		
		/**
		 * Indicates that this token should be treated as a numeric.
		 */
		NUMERIC
	}
}
