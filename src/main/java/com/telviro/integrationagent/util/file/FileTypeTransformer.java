package com.telviro.integrationagent.util.file;

import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.io.File;
import java.io.IOException;

/**
 * {@link FileTransformer} implementation that maps an existing file to
 * a new file with a different extension. The parent of the input {@link File}
 * and its filename without extension are preserved. The preserved elements
 * refer to the location and name of the file, respectively.
 */
public class FileTypeTransformer implements FileTransformer {
	/**
	 * The new type of the file.
	 */
	private String newType;
	
	/**
	 * Constructs a {@link FileTypeTransformer} with the specified
	 * new file type.
	 * 
	 * @param newType The new type of the file. The leading period is not required.
	 */
	public FileTypeTransformer(String newType) {
		if(newType == null)
			throw new NullArgumentException("newType");
		
		this.newType = newType;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.util.file.FileTransformer#transform(
	 * 	java.io.File)
	 */
	public File transform(File input) throws IOException {
		if(input == null)
			throw new NullArgumentException("input");
		
		// Preserve the name of the input
		String inputName = input.getName();
		// A path such as the file system root has an empty name, and there is nothing to keep.
		if(inputName.isEmpty())
			throw new IllegalArgumentException(
				LogMessages.NO_FILE_NAME.getLogMessage(input.getAbsolutePath()));
		
		// Only the last extension is replaced. With newType "xml", "report.txt" gives
		// "report.xml", "a.tar.gz" gives "a.tar.xml" and "README" gives "README.xml".
		int inputTypeIdx = inputName.lastIndexOf('.');
		String outputName = inputTypeIdx != -1
			? inputName.substring(0, inputTypeIdx)
			: inputName
		;
		outputName += "." + newType;
		
		// A bare name has a null parent, so the result stays a relative name, just like the input.
		return new File(input.getParentFile(), outputName);
	}
}
