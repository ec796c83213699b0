/*
 * Tests two path-handling rules. JavaCompilerUtils.compile must resolve classes through a class
 * loader whose folder path contains a space. RelocateFileTransformer must map a file under its
 * source folder to the same name under its target, and refuse a file in a sibling folder whose
 * name merely begins with the source folder's name.
 */
package com.telviro.integrationagent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telviro.integrationagent.util.file.RelocateFileTransformer;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaCompilerUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void compileFindsClassesInAClassPathFolderWhoseNameHasASpace() throws Exception {
		File lib = folder.newFolder("my lib"), src = folder.newFolder("src"), out = folder.newFolder("out");
		Files.write(new File(lib, "Dep.java").toPath(), "public class Dep {}".getBytes("UTF-8"));
		// Dep is compiled in place, so Dep.class lands in "my lib", where the URLClassLoader below
		// looks for it.
		JavaCompilerUtils.compile(lib, lib, new URLClassLoader(new URL[0]), new String[0]);
		Files.write(new File(src, "Main.java").toPath(), "public class Main { Dep dep; }".getBytes("UTF-8"));
		JavaCompilerUtils.compile(src, out, new URLClassLoader(new URL[] { lib.toURI().toURL() }), new String[0]);
		assertTrue(new File(out, "Main.class").isFile());
	}

	@Test
	public void relocateTakesOnlyFilesInsideTheSourceFolder() throws Exception {
		File src = folder.newFolder("src"), sibling = folder.newFolder("src2"), out = folder.newFolder("out");
		RelocateFileTransformer transformer = new RelocateFileTransformer(src, out);
		assertEquals(new File(out, "A.java"), transformer.transform(new File(src, "A.java")));
		try {
			// The name src2 begins with the text src, so a bare string-prefix comparison would
			// wrongly take this file as inside src.
			transformer.transform(new File(sibling, "A.java"));
			fail("a file of the sibling folder src2 was taken as inside src");
		} catch (IllegalArgumentException expected) {
		}
	}
}
