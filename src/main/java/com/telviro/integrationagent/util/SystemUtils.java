package com.telviro.integrationagent.util;

/**
 * Facts about the operating system the agent runs on.
 */
public class SystemUtils
{
	public static boolean isWindows()
	{
		return org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS;
	}
}
