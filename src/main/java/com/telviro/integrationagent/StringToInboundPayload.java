/*
 * Mule transformer that wraps a String message in an InboundPayloadImpl, passing a fixed text
 * along with the string.
 */
package com.telviro.integrationagent;

import org.mule.transformers.AbstractTransformer;
import org.mule.umo.transformer.TransformerException;

public class StringToInboundPayload extends AbstractTransformer
	{
	public StringToInboundPayload()
		{
		// String is the only registered source type, which the cast in doTransform relies on.
		registerSourceType(String.class);
		}
	
	public Object doTransform(Object src, String encoding)
	throws TransformerException
		{
		return new InboundPayloadImpl("Test Subject", (String)src);
		}
	}
