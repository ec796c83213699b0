/*
 * Checks validateDeduplicatorFile three ways. The default instance passes, a file holding only an
 * unclosed root element throws DocumentException, and a path that does not exist throws the
 * program's own FileNotFoundException. The bad files live in a TemporaryFolder.
 */
package com.telviro.integrationagent.util;

import static org.junit.Assert.fail;

import com.telviro.integrationagent.exceptions.FileNotFoundException;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.DocumentException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventDeduplicatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startUpCheckPassesOnTheShippedFileAndFailsOnAMalformedOrMissingOne() throws Exception {
		EventDeduplicator.getInstance().validateDeduplicatorFile();

		File malformed = folder.newFile("EventDeduplicator.xml");
		// Only the opening tag is written, so the document is not well formed.
		Files.write(malformed.toPath(), "<event-deduplicator xmlns=\"http://www.telviro.com/schema\">".getBytes("UTF-8"));
		try {
			new EventDeduplicator(malformed).validateDeduplicatorFile();
			fail("malformed file accepted");
		} catch (DocumentException expected) {
		}

		try {
			new EventDeduplicator(new File(folder.getRoot(), "missing.xml")).validateDeduplicatorFile();
			fail("missing file accepted");
		} catch (FileNotFoundException expected) {
		}
	}
}
