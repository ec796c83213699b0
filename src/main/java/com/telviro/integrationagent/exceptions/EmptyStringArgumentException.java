/*
 * Unchecked argument error, as a subtype of IllegalArgumentException, that names the parameter
 * that was empty.
 */
package com.telviro.integrationagent.exceptions;

public class EmptyStringArgumentException extends IllegalArgumentException {
    public EmptyStringArgumentException(String name)
    {
        super(LogMessages.EMPTY_STRING_ARGUMENT.getLogMessage(name));
    }
}
