/*
 * Reports that no compiler exists for a language, picking the message in a static helper before
 * the superclass is built.
 */
package com.telviro.integrationagent.exceptions;

public class CompilerNotFoundException extends AgentException
{
    public CompilerNotFoundException(String language)
    {
        super(getCompilerMessage(language));
    }
    
    private static String getCompilerMessage(String language)
    {
        // The match ignores case, so "java" or "JAVA" gets the Java message with no arguments; a
        // null language fails the match and gets the generic one.
        if (COMPILER_JAVA.equalsIgnoreCase(language))
        {
            return LogMessages.JAVA_COMPILER_NOT_FOUND_EXCEPTION.getLogMessage();
        }
        else
        {
            return LogMessages.COMPILER_NOT_FOUND_EXCEPTION.getLogMessage(language);
        }
    }
    
    public static final String COMPILER_JAVA = "Java";
}
