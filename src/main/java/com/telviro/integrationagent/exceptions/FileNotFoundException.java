/*
 * Path-not-found variant for files: one form names only the file, and the other also gives its
 * full path through FILE_NOT_FOUND_2.
 */
package com.telviro.integrationagent.exceptions;

public class FileNotFoundException extends PathNotFoundException
{
    public FileNotFoundException(String name)
    {
        super(LogMessages.FILE_NOT_FOUND.getLogMessage(name));
    }
    
    public FileNotFoundException(String name, String fullPath)
    {
        super(LogMessages.FILE_NOT_FOUND_2.getLogMessage(name, fullPath));
    }
}
