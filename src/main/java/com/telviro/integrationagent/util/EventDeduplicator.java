package com.telviro.integrationagent.util;

import com.telviro.integrationagent.Namespaces;
import com.telviro.integrationagent.Schemas;
import com.telviro.integrationagent.exceptions.FileNotFoundException;
import com.telviro.integrationagent.exceptions.XercesNotFoundException;

import java.io.File;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * The agent's event deduplicator. Its file, ./conf/EventDeduplicator.xml in the working
 * directory, holds an {@code event-deduplicator} element in the namespace of the agent's other
 * configuration files.
 */
public class EventDeduplicator
{
	private static final Logger LOGGER = Logger.getLogger(EventDeduplicator.class);

	private static final String VALIDATION_FEATURE =
		"http://apache.org/xml/features/validation/schema";
	private static final String SCHEMA_PROPERTY =
		"http://apache.org/xml/properties/schema/external-schemaLocation";

	private static final String DEDUPLICATOR_FILE = "./conf/EventDeduplicator.xml";

	private static final EventDeduplicator INSTANCE = new EventDeduplicator(new File(DEDUPLICATOR_FILE));

	private final File file;

	/**
	 * @param file The deduplicator file.
	 */
	EventDeduplicator(File file)
	{
		this.file = file;
	}

	/**
	 * @return The agent's event deduplicator.
	 */
	public static EventDeduplicator getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Reads the deduplicator file, validating it against lib/schemas/EventDeduplicator.xsd when
	 * that file exists and only checking that it is well formed otherwise, as the agent's other
	 * configuration files are read.
	 * 
	 * @throws FileNotFoundException If the file is missing.
	 * @throws DocumentException If the file is malformed or invalid.
	 */
	public void validateDeduplicatorFile() throws FileNotFoundException, DocumentException
	{
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath(), file.getAbsolutePath());

		String uri = Schemas.EVENT_DEDUPLICATOR_SCHEMA.getUri();
		boolean validating = new File(uri).exists();
		if (!validating)
			LOGGER.warn(LogMessages.DEDUPLICATOR_SCHEMA_MISSING.getLogMessage(uri));
		SAXReader reader = new SAXReader(validating);
		try
		{
			if (validating)
			{
				reader.setFeature(VALIDATION_FEATURE, true);
				// An absolute URI: a relative one would resolve against the folder of the file read.
				reader.setProperty(SCHEMA_PROPERTY, Namespaces.TELVIRO_FILE_SCHEMA.getNamespace() + " " + new File(uri).toURI());
			}
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException ex)
		{
			throw new XercesNotFoundException(ex);
		}
		reader.read(file);
	}
}
