/*
 * Reports a component that was not found, either by object or by descriptor name; a null pojo or
 * desc throws NullPointerException while the message is built.
 */
package com.telviro.integrationagent.exceptions;

import org.mule.umo.UMODescriptor;

public class ComponentNotFoundException extends AgentException
{

    public ComponentNotFoundException(Object pojo)
    {
        super(LogMessages.COMPONENT_WITH_OBJECT_NOT_FOUND.getLogMessage(pojo.toString()));
    }

    public ComponentNotFoundException(UMODescriptor desc)
    {
        super(LogMessages.COMPONENT_WITH_NAME_NOT_FOUND.getLogMessage(desc.getName()));
    }

}
