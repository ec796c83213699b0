package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.CompilationException;
import com.telviro.integrationagent.exceptions.CompilerNotFoundException;
import com.telviro.integrationagent.exceptions.DirNotFoundException;
import com.telviro.integrationagent.exceptions.FileNotFoundException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.file.ChainedFileTransformer;
import com.telviro.integrationagent.util.file.FileTypeTransformer;
import com.telviro.integrationagent.util.file.RelocateFileTransformer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Useful utility methods for interacting with the local Java compiler/javac.
 * 
 */
public class JavaCompilerUtils
{
	/**
	 * Compiles the Java files beneath <code>sourceDir</code> and places the
	 * resultant output class files beneath <code>outputDir</code>.
	 * <code>sourceDir</code> is recursively searched for *.java source files
	 * and these are compiled to the corresponding *.class files beneath
	 * <code>outputDir</code>.
	 * 
	 * Only source files whose class file is missing or older will be compiled.
	 * 
	 * @param sourceDir Base directory to start recursively searching for Java
	 * source files to compile.
	 * @param outputDir Base of the directory tree to place the compiled
	 * *.class files.
	 * @param cl Classloader containing relevant/dependent classes to be used
	 * during compilation.
	 * @param javacOptions Command line arguments to pass to <code>javac</code>.
	 * @return Array of the source files that were compiled.
	 * 
	 * @throws DirNotFoundException Thrown if <code>outputDir</code> does not
	 * exist.
	 * @throws IOException General input/output exception, which may indicate
	 * that some of the files being compiled cannot be locked.
	 * @throws FileNotFoundException Thrown if one of the files being compiled
	 * does not exist/can't be found.
	 * @throws CompilerNotFoundException Thrown if the Java compiler could not
	 * be located by the system.
	 * @throws CompilationException Exception that is thrown is the source files
	 * cannot be compiled.
	 */
	public static File[] compile(
		File sourceDir,
		File outputDir,
		URLClassLoader cl,
		String[] javacOptions)
			throws
				DirNotFoundException,
				IOException,
				FileNotFoundException,
				CompilerNotFoundException,
				CompilationException
	{
		if(sourceDir == null)
		{
			throw new NullArgumentException("sourceDir");
		}
		if(outputDir == null)
		{
			throw new NullArgumentException("outputDir");
		}
		if(cl == null)
		{
			throw new NullArgumentException("cl");
		}
		
		//Setup -> Gets all files underneath sourceDir, then checks that the output dir exists.
		File[] sourceFilesToCompile = FileUtils.listFiles(sourceDir, "[^\\s]+\\.java$");
		// The pattern above fully matches names without whitespace ending in .java: "Foo.java" is
		// selected and "My Foo.java" is not. A missing sourceDir has already thrown from listFiles
		// before this check.
		if(!outputDir.isDirectory())
		{
			throw new com.telviro.integrationagent.exceptions.DirNotFoundException(outputDir.getPath(), outputDir.getAbsolutePath());
		}
		
		//Get list of all target class files and verify that they are newer than the source files.
		//The chain relocates each java source file beneath the specified output dir, maintaining
		//directory relativity to the specified source dir, and changes its type to class.
		ChainedFileTransformer sourceToClassTransformer = new ChainedFileTransformer(
			new RelocateFileTransformer(sourceDir, outputDir),
			new FileTypeTransformer("class"));
		
		//Transform the source files into a list of files that are out of date, or don't exist.
		sourceFilesToCompile = FileUtils.getOutdatedFiles(sourceFilesToCompile, sourceToClassTransformer);
		
		//Compile the source files.
		if(sourceFilesToCompile.length > 0)
		{
			// Reached only when something is out of date, so an up-to-date tree needs no compiler.
			// getSystemJavaCompiler returns null when the runtime has no javac.
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			if (compiler == null)
			{
				throw new CompilerNotFoundException("Java");
			}
			
			// With a null diagnostic listener, diagnostics go to the writer given to getTask,
			// which is how the error text reaches os.
			StandardJavaFileManager sjfm = compiler.getStandardFileManager(null, null, null);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			JavaCompiler.CompilationTask compilerTask = null;
			OutputStreamWriter writer = new OutputStreamWriter(os);
			
			
			try
			{
				// Caller options come first, and -d and -classpath are appended after them.
				List<String> optionsList = new ArrayList<String>(Arrays.asList(javacOptions));
				
				//Add the arguments that instruct the compiler where to put
				//and how to find classes.
				
				//ensure the target output path was set.
				optionsList.add("-d");
				optionsList.add(outputDir.getAbsolutePath());
				
				//add the classloader's URLs as classpath to allow compiler to 
				//find dependent classes beyond the original compiled java source files
				optionsList.add("-classpath");
				StringBuilder buf = new StringBuilder();
				for (URL url : cl.getURLs()) {
					// Each URL of cl contributes its decoded path followed by a separator, so two
					// jars give "/a.jar:/b.jar:" on Unix and "/my%20lib/" gives "/my lib/". A URL
					// that is no valid URI holds no escapes and gives its file part as it is.
					// Parent loaders' URLs are not included.
					String path;
					try {
						path = url.toURI().getPath();
					} catch (URISyntaxException ex) {
						path = url.getFile();
					}
					buf.append(path).append(File.pathSeparator);
				}
				optionsList.add(buf.toString());
				
				compilerTask = compiler.getTask(writer, sjfm, null,
						optionsList, null,
						sjfm.getJavaFileObjectsFromFiles(Arrays.asList(sourceFilesToCompile)));
	
				if (!compilerTask.call()) 
				{
					// The writer buffers, so it is flushed before os is read into the exception
					// message.
					writer.flush();
					throw new CompilationException("Java", os.toString());
				}
			}
			finally
			{
				writer.close();

                // the writer is closed before the file manager
                sjfm.close();
			}
		}

		//Return the source files that were compiled.
		return sourceFilesToCompile;
	}
}
