package com.telviro.integrationagent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.telviro.integrationagent.exceptions.SOAPAware;

import org.apache.axis.AxisFault;

/**
 * Helpers for exceptions and their chains of causes.
 */
public class ExceptionUtils
{
	public static String getStackTrace(Throwable ex)
	{
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

	/**
	 * Returns the innermost cause of <code>ex</code>, or <code>ex</code> itself
	 * when it has no cause.
	 */
	public static Throwable getRoot(Throwable ex)
	{
		Throwable root = ex;
		while (root.getCause() != null && root.getCause() != root)
		{
			root = root.getCause();
		}
		return root;
	}

	/**
	 * Returns the first throwable of the chain of causes, starting with
	 * <code>ex</code>, that is an instance of <code>type</code>, or
	 * <code>null</code>.
	 */
	public static <T> T getSpecificCause(Throwable ex, Class<T> type)
	{
		for (Throwable cause = ex; cause != null; cause = (cause.getCause() == cause) ? null : cause.getCause())
		{
			if (type.isInstance(cause))
			{
				return type.cast(cause);
			}
		}
		return null;
	}

	/**
	 * Removes the frames of the script engine and of reflection from the stack
	 * traces of <code>ex</code> and its causes, so that a caller sees the frames
	 * of the agent and of the script.
	 */
	public static void sanitizeStackTrace(Throwable ex)
	{
		for (Throwable cause = ex; cause != null; cause = (cause.getCause() == cause) ? null : cause.getCause())
		{
			List<StackTraceElement> kept = new ArrayList<StackTraceElement>();
			for (StackTraceElement element : cause.getStackTrace())
			{
				String className = element.getClassName();
				if (!className.startsWith("org.mozilla.javascript.") && !className.startsWith("sun.reflect.")
						&& !className.startsWith("jdk.internal.reflect.") && !className.startsWith("java.lang.reflect."))
				{
					kept.add(element);
				}
			}
			cause.setStackTrace(kept.toArray(new StackTraceElement[kept.size()]));
		}
	}

	public static AxisFault toAxisFault(SOAPAware.FaultInfo faultInfo)
	{
		AxisFault fault = new AxisFault(faultInfo.getMessage());
		fault.setFaultCode(faultInfo.getCode());
		fault.setFaultDetailString(faultInfo.getDetailsAsString());
		return fault;
	}
}
