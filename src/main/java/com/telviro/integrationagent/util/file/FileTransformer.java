package com.telviro.integrationagent.util.file;

import java.io.File;
import java.io.IOException;

/**
 * Transforms files.
 */
public interface FileTransformer {
	/**
	 * Transforms a {@link File} to a new value.
	 * 
	 * @param input The input file.
	 * @return The transformed file.
	 * @throws IOException Thrown if an error occurs while transforming the file.
	 */
	File transform(File input) throws IOException;
}
