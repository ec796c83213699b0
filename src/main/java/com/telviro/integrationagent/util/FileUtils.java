package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.DirNotFoundException;
import com.telviro.integrationagent.exceptions.EmptyStringArgumentException;
import com.telviro.integrationagent.exceptions.FileNotFoundException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.PathNotAbsoluteException;
import com.telviro.integrationagent.exceptions.PathNotFoundException;
import com.telviro.integrationagent.exceptions.PathNotRelativeException;
import com.telviro.integrationagent.exceptions.UnexpectedFatalException;
import com.telviro.integrationagent.util.file.FileTransformer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.oro.io.GlobFilenameFilter;

/**
 * Useful utility methods for interacting with the filesystem.
 *
 */
public class FileUtils
{
	/** Enumeration for the types of existence restrictions that may be imposed on paths */
	public enum ExistenceType
	{
		/** File must already exist. */
		FILE,
		/** Directory must already exist. */
		DIRECTORY,
		/** File or directory must already exist. */
		EITHER,
		/** Existance is ignored and will not be checked. */
		IGNORE;
	}

	/** 
	 * Resolves the given relative filesystem path against <code>base</code>
	 * to an absolute, canonical <code>File</code>.
	 * 
	 * The relative <code>path</code> is appended to the given
	 * <code>base</code> in such a manner that is appropriate for the runtime
	 * operating system.  An absolute <code>path</code> is rejected.
	 * 
	 * If the <code>existenceType</code> is not <code>ExistenceType.IGNORE</code>,
	 * this method will check that the <code>path</code> exists based on this 
	 * value.  If it does not, an exception will be thrown.
	 *
	 * This is synonomous with a call to <code>resolve(path, base, existenceType, false);</code>
	 *
	 * @param path - String representing a posix, window or url path.
	 * @param base - The File object to resolve the path relative to.
	 * @param existenceType - A value indicating whether the path must already exist.
	 * 
	 * @return A {@code java.io.File} object that is the result of resolving <code>path</code>.
	 * 
	 * @throws PathNotAbsoluteException Thrown if <code>base</code> is not an absolute path.
	 * @throws PathNotRelativeException Thrown if <code>path</code> is not a relative path.
	 * @throws PathNotFoundException Thrown if <code>path</code> does not exist if required.
	 * 
	 * @throws NullArgumentException Thrown if <code>path</code>, <code>base</code> or <code>existenceType</code> is null.
	 * @throws EmptyStringArgumentException Thrown if <code>path</code> is empty.
	 */
	public static File resolve(
		String path,
        File base,
	    ExistenceType existenceType)
	    throws
    	    PathNotAbsoluteException,
    	    PathNotRelativeException,
    	    PathNotFoundException
	{
		try
		{
			return resolve( path, base, existenceType, false );
		}
		catch (IOException ex)
		{
			//this should never happen, since nothing is created without allowCreate
			throw new RuntimeException(ex);
		}
	}
	
	/** 
	 * Resolves the given relative filesystem path against <code>base</code>
	 * to an absolute, canonical <code>File</code>.
	 * 
	 * The relative <code>path</code> is appended to the given
	 * <code>base</code> in such a manner that is appropriate for the runtime
	 * operating system.  An absolute <code>path</code> is rejected.
	 * 
	 * If the <code>existenceType</code> is not <code>ExistenceType.IGNORE</code>,
	 * this method will check that the <code>path</code> exists based on this 
	 * value.  If it does not and <code>allowCreate</code> is true, the method
	 * will attempt to create the path.  If this is unsuccessful, an exception
	 * will be thrown.
	 *
	 * @param path - String representing a posix, window or url path.
	 * @param base - The File object to resolve the path relative to.
	 * @param existenceType - A value indicating whether the path must already exist.
	 * @param allowCreate When true, if the <code>existenceType</code> is not <code>ExistenceType.ignore</code> but the path does not exist, it will be created.
	 * 
	 * @return A {@code java.io.File} object that is the result of resolving <code>path</code>.
	 * 
	 * @throws IOException Thrown if <code>path</code> does not exist and can't be created.
	 * @throws PathNotAbsoluteException Thrown if <code>base</code> is not an absolute path.
	 * @throws PathNotRelativeException Thrown if <code>path</code> is not a relative path.
	 * @throws PathNotFoundException Thrown if <code>path</code> does not exist if required.
	 * 
	 * @throws NullArgumentException Thrown if <code>path</code>, <code>base</code> or <code>existenceType</code> is null.
	 * @throws EmptyStringArgumentException Thrown if <code>path</code> is empty.
	 */
	public static File resolve(
		String path,
        File base,
	    ExistenceType existenceType,
	    boolean allowCreate)
	    throws
    	    PathNotAbsoluteException,
    	    PathNotRelativeException,
    	    PathNotFoundException,
    	    IOException
	{
	    // Arguments are checked in the order path, base, existenceType, so when several are bad
	    // the exception names the first one. A whitespace-only path counts as empty.
	    if (path == null)
	    {
	    	throw new NullArgumentException("path");
	    }
	    if(path.trim().length() == 0)
	    {
	    	throw new EmptyStringArgumentException("path");
	    }
        if (base == null)
        {
        	throw new NullArgumentException("base");
        }
        if (!base.isAbsolute())
        {
        	throw new PathNotAbsoluteException(base.getPath());
        }
        if (existenceType == null)
        {
        	throw new NullArgumentException("existenceType");
        }
		
		// Tested on path alone, before it is joined to base, because the joined result would
		// always be absolute.
		File file = new File(path);
		
		if (file.isAbsolute())
		{
			throw new PathNotRelativeException(path, base.getPath());
		}
		
		file = new File(base, path);			
		// Canonicalizing after joining collapses "." and ".." segments. For example, base /opt/app
		// with path "conf/../lib" gives /opt/app/lib, and "../x" passes the relative check yet
		// lands beside base. If canonicalization fails, the absolute, unnormalized file is used.
		file = getCanonicalFile(file);
		switch(existenceType)
		{
        case FILE:
            // createNewFile runs only when allowCreate is true, and it makes just the file, not
            // missing parents. It returns false if anything already occupies the path, so an
            // existing directory still ends in FileNotFoundException.
            if(!file.isFile() && !(allowCreate && file.createNewFile()))
            {
                throw new com.telviro.integrationagent.exceptions.FileNotFoundException(path, file.getPath());
            }
            break;
        case DIRECTORY:
            // mkdirs also creates missing parents. It returns false if a regular file occupies the
            // path, which gives DirNotFoundException.
            if(!file.isDirectory() && !(allowCreate && file.mkdirs()))
            {
                throw new com.telviro.integrationagent.exceptions.DirNotFoundException(path, file.getPath());
            }
            break;
        case EITHER:
        	// When creation is allowed, a missing path under EITHER is created as an empty file,
        	// never as a directory.
        	if(!file.exists() && !(allowCreate && file.createNewFile()))
            {
        		throw new com.telviro.integrationagent.exceptions.PathNotFoundException(path, file.getPath());
            }
        	break;
        case IGNORE:
        	break;
        default:
            // This should never happen - indicates that the enum has been improperly modified.
            throw new UnexpectedFatalException(LogMessages.UNRECOGNIZED_EXISTENCE_TYPE.getLogMessage(existenceType));	
		}
		
		// The result is canonical (or absolute on fallback) even for IGNORE, and it need not
		// exist.
		return file;
	}

	/**
	 * Lists the files according to the specified glob.  A glob is a filesystem 
	 * pattern that may contain an optional path specifier and/or a filename
	 * wildcard.
	 * 
	 * @param regex Filename pattern that is used to select the required files.
	 * 
	 * @return Array of {@code File} objects representing the list of resultant files.
	 * 
	 * @throws DirNotFoundException The path specified in <code>regex</code>
	 * does not exist in the filesystem.
	 */
	public static File[] list(String regex) throws DirNotFoundException
	{
		if(regex == null)
		{
			throw new NullArgumentException("regex");
		}
		File dir = new File(regex).getParentFile();
		if(dir == null) dir = new File("");
        dir = getCanonicalFile(dir);
			
		// Only the last segment acts as a pattern; wildcard characters in the directory part are
		// taken literally.
		regex = new File(regex).getName();
		
		//Fail if directory given doesn't exist
		if(!dir.isDirectory())
		{
			throw new DirNotFoundException(dir.getPath());
		}
			
		// Matching is done by GlobFilenameFilter, so glob syntax applies. Subdirectories whose
		// names match are returned too, and nothing below dir is searched.
		return dir.listFiles((java.io.FilenameFilter) new GlobFilenameFilter(regex));
	}
	
	/**
	 * Retrieves the canonical file for <code>f</code>.  If <code>f</code> is
	 * relative, it will be converted to an absolute path representation that is
	 * appropriate to the runtime.  If this fails for any reason, the returned 
	 * value will be the absolute path that is not necessarily 100% normalized.
	 * 
	 * @param f Path for which the absolute representation is being sought.
	 * @return Absolute {@code java.io.File} path for <code>f</code>.
	 */
	public static File getCanonicalFile(File f)
	{
		try
		{
			// Canonicalization resolves "." and ".." and may touch the filesystem. Its IOException
			// is swallowed, so callers always get an absolute file.
			return f.getCanonicalFile();
		}
		catch (IOException ex)
		{
			return f.getAbsoluteFile();
		}
	}
	
	/**
	 * Used to retrieve the default character encoding for the runtime system.
	 * 
	 * @return Default character encoding of the runtime, as specified by the
	 * <code>file.encoding</code> system property.
	 * 
	 * @throws UnsupportedEncodingException Thrown if the default character
	 * encoding cannot be determined.
	 */
	public static String getDefaultEncoding() throws UnsupportedEncodingException
	{
		String enc = System.getProperty("file.encoding");
		// An unset or blank property is treated as undeterminable rather than replaced by another
		// default. The returned name is trimmed.
		if(enc == null || enc.trim().length() == 0)
		{
			throw new UnsupportedEncodingException(LogMessages.NO_DEFAULT_ENCODING.getLogMessage());
		}
		
		return enc.trim();
	}
	
	/**
	 * Enumerates all files which match the specified regular expression.
	 * This method is distinct from {@link FileUtils#list(String)} in that it
	 * uses a regular expression and searches all subdirectories.
	 * 
	 * @param baseDir The base path to start the search with.
	 * @param regex The regular expression to evaluate.
	 * @return Array of File objects whose names match <code>regex</code>.
	 * @throws DirNotFoundException The specified <code>baseDir</code> does not
	 * exist within the filesystem.
	 */
	public static File[] listFiles(final File baseDir, final String regex)
	throws DirNotFoundException
	{
		if(baseDir == null)
		{
			throw new NullArgumentException("baseDir");
		}
		if(!baseDir.isDirectory())
		{
			throw new DirNotFoundException(baseDir.getPath(), baseDir.getAbsolutePath());
		}
		if(regex == null)
		{	
			throw new NullArgumentException("regex");
		}
		
		// Directories are walked depth first with an explicit stack, so deep trees cost heap
		// rather than call-stack frames. Result order follows that walk and is not sorted.
		List<File> files = new ArrayList<File>();
		Stack<File> dirs = new Stack<File>();
		// Compiled once for the whole walk, so an invalid regex throws PatternSyntaxException
		// before any directory is read. It must match the bare file name in full: "\\.java" alone
		// never matches "A.java", while ".*\\.java" does.
		Pattern filePattern = Pattern.compile(regex);
		
		dirs.push(baseDir);
		while(!dirs.isEmpty())
		{
			File curDir = dirs.pop();
			
			assert curDir.isDirectory() : "Unexpected non-directory";
			assert curDir.exists() : "Unexpected non-existent directory";
			
			File[] children = curDir.listFiles();
			// A directory that cannot be read, or that vanished during the walk, lists as null
			// and is skipped.
			if(children == null)
			{
				continue;
			}
			for(File file : children)
			{
				// Directories are only descended into, never matched, so the result never holds a
				// directory.
				if(file.isDirectory())
				{
					dirs.push(file);
					continue;
				}
				
				// have to use full match, since this is regex semantics
				final boolean match = filePattern.matcher(file.getName()).matches();
				
				if(match)
				{
					files.add(file);
				}
			}
		}
		
		return files.toArray(new File[files.size()]);
	}
	
	/**
	 * Retrieves a list of source files from <code>sourceFiles</code> whose
	 * destination (as given by <code>destTransformer</code>) does not exist,
	 * or has a timestamp (last modified) that is older than the corresponding 
	 * source file.
	 * 
	 * @param sourceFiles Array of source files to transform in order to represent the eventual desired destination path and name.
	 * @param destTransformer Used to convert a file in <code>sourceFiles</code> to its eventual desired destination path and name.
	 * @return An array of files that contain only those files from <code>sourceFiles</code> that are deemed to be out of date.
	 * @throws FileNotFoundException A entry in the <code>sourceFiles</code>
	 * array no longer exists.
	 * @throws IOException File I/O error, generally caused by an inability to
	 * lock a file for reading purposes.
	 */
	public static File[] getOutdatedFiles(File[] sourceFiles, FileTransformer destTransformer) throws FileNotFoundException, IOException
	{
		if(sourceFiles == null)
		{
			throw new NullArgumentException("sourceFiles");
		}
		if(destTransformer == null)
		{	
			throw new NullArgumentException("destTransformer");
		}
		
		List<File> outdatedSourceFiles = new ArrayList<File>();
		
		// Any source that is not an existing regular file aborts the whole call, and no partial
		// result is returned. Empty input yields an empty array.
		for(File sourceFile : sourceFiles)
		{
			if(!sourceFile.isFile())
			{
				throw new FileNotFoundException(sourceFile.getPath(), sourceFile.getAbsolutePath());
			}
			File destFile = destTransformer.transform(sourceFile);
			// Strict less-than: a destination with the same timestamp as its source counts as
			// current. Input order is preserved in the result.
			if(!destFile.exists() ||
				(destFile.lastModified() < sourceFile.lastModified()))
			{
				outdatedSourceFiles.add(sourceFile);
			}
		}
		
		return outdatedSourceFiles.toArray(new File[outdatedSourceFiles.size()]);
	}
}
