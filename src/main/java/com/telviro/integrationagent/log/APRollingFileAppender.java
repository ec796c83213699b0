package com.telviro.integrationagent.log;

import com.telviro.integrationagent.exceptions.SystemResourceNotFoundException;
import com.telviro.integrationagent.util.ResourceUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Provides extended functionality for a RollingFileAppender designed for use
 * with the xMatters Integration Agent.<p>
 * 
 * The special functionality added to this class is the timestamping of rolling
 * event log files. When a rolling event occurs the log file
 * will be renamed with a timestamp. When the maximum number of backup files
 * has been reached, the addition of new backup files will result in the oldest
 * backup files being removed. Backup age is based on the timestamp in the
 * backup file names.<p>
 * 
 * During startup and after a rolling event occurs, the following information
 * is written to the log:
 * 
 * xMatters Integration Agent version: \<\<Application Version\>\>.\<\<SVN Revision\>\> OS Name: \<\<Operating Sytem Name\>\> OS Version: \<\<Operating Sytem Version\>\><p>
 */
public class APRollingFileAppender extends RollingFileAppender {
	/**
	 * Constant containing a format String to be used with the
	 * <code>java.text.SimpleDateFormat</code> class
	 */
	public static final String DATE_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Regular expression String that can be used to find time stamped backups
	 * correctly
	 */
	public static final String DATE_REGEX = "\\d{" + DATE_FORMAT.length() + "}";

	/**
	 * Read from the classpath at construction to supply the header's version fields. Missing keys
	 * give empty strings.
	 */
	public static final String VERSION_FILE = "xmatters-version.properties";

	private String telviRoVersion;
	private String svnVersion;

	/**
	 * Fourteen digits with one-second resolution, matching DATE_REGEX.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

	public APRollingFileAppender() throws SystemResourceNotFoundException,
			IOException {
		Properties properties = loadPropertiesFromClasspath();
		setTelviRoVersion(properties.getProperty("marketing-version", ""));
		setSvnVersion(properties.getProperty("svnversion", ""));	
	}

	/**
	 * Rolls over the output file. The current file is renamed to
	 * "&lt;file name&gt;.datetime&lt;file extensson&gt; (e.g. "Agent.yyyyMMddHHmmss.log").
	 */
	public void rollOver() {
		// True when the current file could not be backed up and is reopened to append to.
		boolean keep = false;

		// With maxBackupIndex 0 or less no backup is made. The current file is just reopened empty
		// below.
		if (maxBackupIndex > 0) {
			// Closed before renaming so the writer no longer holds the file.
			closeFile();

			File newFile = new File(fileName);

			// For example, fileName "logs/Agent.log" gives "logs/Agent.<14-digit stamp>.log".
			File backup = new File(getLogDirectory() + getBaseName() + "."
					+ dateFormat.format(new Date()) + getExtension());

			// A backup of the same second is not overwritten; the current file is kept then, as
			// it is when the rename fails, and rolls over at a later event.
			keep = backup.exists() || !newFile.renameTo(backup);

			// Runs after the rename so the new backup is counted.
			pruneExcessBackups();
		}

		try {
			// Unless the file is kept, append=false starts it empty, so the header becomes its
			// first lines.
			setFile(fileName, keep, bufferedIO, bufferSize);

			if (!keep)
				outputHeader();
		} catch (IOException e) {
			LogLog.error("setFile(" + fileName + ", " + keep + ") call failed.", e);
		}
	}

	/**
	 * Adds the appropriate header information after running the same
	 * initialization code as in the superclass.
	 */
	@Override
	public void activateOptions() {
		super.activateOptions();

		// super opens the file first; the header cannot be written before that.
		outputHeader();
	}

	/**
	 * Removed any backup files exceeding the maximum backup index count.<p>
	 * 
	 * The age of the files is based on the timestamp in the file name.
	 */
	private void pruneExcessBackups() {
		File currentFile = new File(fileName);

		File logDirectory = new File(currentFile.getAbsoluteFile().getParent());

		File[] files = logDirectory.listFiles(new BackupFileFilter());

		if (files == null || files.length <= maxBackupIndex) {
			return;
		}

		// Names differ only in the fixed-width stamp, so reversed name order puts the newest
		// first. With maxBackupIndex 3 and 5 backups, the two oldest are deleted.
		Arrays.sort(files, new BackupFileComparitor());

		for (int i = maxBackupIndex; i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * Adds the xMatters version header to this log.<p>
	 * 
	 * This method is called whenever a new log file is opened.
	 */
	private void outputHeader() {
		// Missing version keys show as empty strings, e.g. "version: .".
		subAppend(createLoggingEvent("xMatters Integration Agent version: "
				+ getTelviRoVersion() + "." + getSvnVersion()));

		subAppend(createLoggingEvent("OS Name: "
				+ System.getProperty("os.name")));

		subAppend(createLoggingEvent("OS Version: "
				+ System.getProperty("os.version")));
	}

	/**
	 * Private method to easily create logging events
	 * 
	 * @param message
	 * @return
	 */
	private LoggingEvent createLoggingEvent(String message) {
		// log4j uses this class name to find the caller's location.
		String fullyQualifiedClassName = this.getClass().getCanonicalName();
		Logger thisClassLogger = Logger.getLogger(this.getClass());

		return new LoggingEvent(fullyQualifiedClassName, thisClassLogger,
				Level.INFO, message, null);
	}

	/**
	 * Gets the version of the application as a String.
	 * 
	 * @return String
	 */
	private String getTelviRoVersion() {
		return telviRoVersion;
	}

	/**
	 * Sets the version of the application.
	 * 
	 * @param telviRoVersion
	 */
	private void setTelviRoVersion(String telviRoVersion) {
		this.telviRoVersion = telviRoVersion;
	}

	/**
	 * Extracts the directory portion from the "File" property
	 * 
	 * @return String
	 */
	private String getLogDirectory() {
		// Only '/' is treated as a separator. The result ends with one, so a base name can be
		// appended directly.
		String logDirectory = "./";

		int indexOfLastPathSep = fileName.lastIndexOf("/");

		if (indexOfLastPathSep != -1) {
			logDirectory = fileName.substring(0, indexOfLastPathSep + 1);
		}

		return logDirectory;
	}

	/**
	 * Extracts the base name portion of the "File" property.
	 * 
	 * @return String
	 */
	private String getBaseName() {
		String baseName = fileName;

		int indexOfLastPathSep = fileName.lastIndexOf("/");

		if (indexOfLastPathSep != -1) {
			baseName = baseName.substring(indexOfLastPathSep + 1);
		}

		// Cut at the first dot, so "a.b.log" gives base "a" and extension ".b.log".
		int indexOfExtension = baseName.indexOf('.');

		if (indexOfExtension != -1) {
			baseName = baseName.substring(0, indexOfExtension);
		}

		return baseName;
	}

	/**
	 * Extracts the file extension portion of the "File" property.
	 * 
	 * @return String
	 */
	private String getExtension() {
		String extension = fileName;

		int indexOfLastPathSep = fileName.lastIndexOf("/");

		if (indexOfLastPathSep != -1) {
			extension = extension.substring(indexOfLastPathSep + 1);
		}

		int indexOfExtension = extension.indexOf('.');

		if (indexOfExtension != -1) {
			extension = extension.substring(indexOfExtension);
		}

		return extension;
	}

	/**
	 * A simple FilenameFilter implementation that accepts all files that conform
	 * to the baseName.yyyyMMddHHmmss.extension naming pattern and rejects all others.
	 */
	public class BackupFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String candidateName) {
			String baseName = getBaseName();
			String extension = getExtension();

			// Base "Agent" and extension ".log" accept "Agent.<14 digits>.log" but not the live
			// "Agent.log".
			String regex = baseName + "\\." + DATE_REGEX + extension;

			return candidateName.matches(regex);
		}
	}

	/**
	 * A simple string comparison implementation. The compare semantics are
	 * reversed so that the newest backup (largest name) is ordered first.
	 */
	private static class BackupFileComparitor implements Comparator<File> {
		@Override
		public int compare(File file1, File file2) {
			// Negated, so the largest (newest) stamp sorts first.
			return -file1.getName().compareTo(file2.getName());
		}
	}

	/**
	 * Gets the SVN revision of the application.
	 * 
	 * @return String
	 */
	private String getSvnVersion() {
		return svnVersion;
	}

	/**
	 * Sets the SVN revision of the application.
	 * 
	 * @param svnVersion
	 */
	private void setSvnVersion(String svnVersion) {
		this.svnVersion = svnVersion;
	}

	/**
	 * Loads properties file from class path
	 * 
	 * @return
	 * @throws SystemResourceNotFoundException
	 * @throws IOException
	 */
	private Properties loadPropertiesFromClasspath()
			throws SystemResourceNotFoundException, IOException {
		InputStream inputStream = ResourceUtils.getResourceAsStream(VERSION_FILE);

		// The stream is closed even when loading fails.
		try {
			Properties props = new Properties();
			props.load(inputStream);
			return props;
		} finally {
			inputStream.close();
		}
	}
}
