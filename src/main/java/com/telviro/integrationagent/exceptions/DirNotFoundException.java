/*
 * Path-not-found variant for directories: the one-argument form names only the directory, and the
 * two-argument form also gives its absolute name via DIR_NOT_FOUND_2.
 */
package com.telviro.integrationagent.exceptions;

public class DirNotFoundException extends PathNotFoundException
{
    public DirNotFoundException(String dir)
    {
        super (LogMessages.DIR_NOT_FOUND.getLogMessage(dir));
    }
    
    public DirNotFoundException(String dirName, String dirAbsName)
    {
        super (LogMessages.DIR_NOT_FOUND_2.getLogMessage(dirName, dirAbsName));
    }
}
