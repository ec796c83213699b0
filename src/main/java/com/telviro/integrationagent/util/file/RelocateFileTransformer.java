package com.telviro.integrationagent.util.file;

import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * {@link FileTransformer} implementation that maps an existing file from
 * a source directory to a destination directory. The relative path of the
 * input {@link File} with respect to the source directory is preserved and
 * relocated to the destination directory.
 */
public class RelocateFileTransformer implements FileTransformer {
	/**
	 * The canonical path to the source directory that will contain the
	 * files to be transformed.
	 */
	private String canonicalSourcePath;
	
	/**
	 * The directory into which files will be relocated.
	 */
	private File destDir;
	
	/**
	 * Constructs a {@link RelocateFileTransformer} that process all files
	 * inside of the directory specified by sourceDir.
	 * 
	 * @param sourceDir The directory of the files that will be transformed.
	 * @param destDir The directory into which files will be relocated.
	 * 
	 * @throws IOException The canonical path to the sourceDir could not be
	 * determined.
	 */
	public RelocateFileTransformer(File sourceDir, File destDir)
		throws IOException {
		
		if(sourceDir == null) 
			throw new NullArgumentException("sourceDir");

		if(destDir == null) 
			throw new NullArgumentException("destDir");
			
		// The path is resolved once here and reused for every call. Because transform compares
		// canonical paths on both sides, an input written with ".." or as a relative path still
		// matches by its real location.
		this.canonicalSourcePath = sourceDir.getCanonicalPath();
		this.destDir = destDir;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.util.file.FileTransformer#transform(
	 * 	java.io.File)
	 */
	public File transform(File input) throws IOException {
		if(input == null)
			throw new NullArgumentException("input");
		
		// Determine if the input is located within the source directory
		String canonicalInputPath = input.getCanonicalPath();

		// If getCanonicalPath fails for the input, the IOException propagates before this check is
		// reached.
		// Compared by path elements, so a sibling such as "src2" is not taken as inside "src".
		if(!Paths.get(canonicalInputPath).startsWith(canonicalSourcePath))
			throw new IllegalArgumentException(
				LogMessages.RELOCATE_FILE_NOT_IN_SOURCE_DIR.getLogMessage(
					canonicalInputPath, canonicalSourcePath
				)
			);

		// Return the output file
		return new File(destDir, canonicalInputPath.substring(canonicalSourcePath.length()));
	}
}
