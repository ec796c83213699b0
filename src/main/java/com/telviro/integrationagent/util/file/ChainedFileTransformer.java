package com.telviro.integrationagent.util.file;

import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.io.File;
import java.io.IOException;

/**
 * {@link FileTransformer} implementation that chains a previous transformation
 * with a subsequent transformation.
 */
public class ChainedFileTransformer implements FileTransformer {
	/**
	 * The transformation that is executed before the next transformation.
	 */
	private FileTransformer prevTransformer;
	
	/**
	 * The transformation that is executed after the previous transformation.
	 */
	private FileTransformer nextTransformer;
	
	/**
	 * Constructs a {@link ChainedFileTransformer} with the specified
	 * previous and next file transformations.
	 * 
	 * @param prevTransformer The transformation to be executed first.
	 * @param nextTransformer The transformation to be executed second.
	 */
	public ChainedFileTransformer(
		FileTransformer prevTransformer, FileTransformer nextTransformer) {
		
		// Both transformers are required, so transform never has to check them for null.
		if(prevTransformer == null) 
			throw new NullArgumentException("prevTransformer");

		if(nextTransformer == null) 
			throw new NullArgumentException("nextTransformer");
		
		this.prevTransformer = prevTransformer;
		this.nextTransformer = nextTransformer;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.util.file.FileTransformer#transform(
	 * 	java.io.File)
	 */
	public File transform(File input) throws IOException {
		// The output of prevTransformer becomes the input of nextTransformer, and if
		// prevTransformer throws, nextTransformer never runs. Longer chains nest instances: (a,
		// (b, c)) runs a, then b, then c.
		return nextTransformer.transform(prevTransformer.transform(input));
	}
}
