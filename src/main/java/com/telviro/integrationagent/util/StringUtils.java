package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.EmptyStringArgumentException;
import com.telviro.integrationagent.exceptions.NullArgumentException;

public class StringUtils
{	
	/**
	 * Simply ensures that <code>val</code> is not null and contains a 
	 * string that is not empty (after trimming) with the internal name
	 * in <code>name</code>.
	 *
	 * @param name The name used internally to identify <code>val</code>
	 * (e.g., "firstName").  This helps a developer track down the origin
	 * of an error.
	 * @param val The <code>String</code> value to test.  This argument must
	 * not be null and must also have a length greater than zero.
	 */
	public static void ensureNonEmpty(String name, String val)
	{
		// Whitespace-only counts as empty, so "  " throws EmptyStringArgumentException. The value
		// itself is not modified.
		if (val == null)
		{
			throw new NullArgumentException(name);
		}
		else if (val.trim().length()==0)
		{
			throw new EmptyStringArgumentException(name);
		}
	}
	
	/**
	 * Trims <code>val</code>, returning <code>null</code> if the result
	 * is empty.
	 * 
	 * @param val <code>null</code> OK.
	 * @return <code>String</code> result after trimming, or <code>null</code>
	 * if it is empty.
	 * 
	 * @see StringUtils#normalize(String, boolean) - this is the
	 * overload for which this method calls.
	 */
	public static String normalize(String val)
	{
		// For example, "  a " gives "a", while null, "" and "  " all give null.
		return normalize(val, true);
	}
	
	/**
	 * Trims <code>val</code>, treating <code>null</code> as the empty string.
	 * 
	 * @param val <code>null</code> OK.
	 * @param useNullForEmpty Indicates whether a null should be returned 
	 *                        if the trimmed string is an empty string.
	 *                        When true is specified, null will be returned.
	 *                        
	 * @return <code>String</code> result after trimming.  If <code>useNullForEmpty</code> is true,
	 * 		   then null is returned for an empty result.
	 * 		   If <code>useNullForEmpty</code> is false, then null is never returned.
	 * 
	 * @see StringUtils#normalize(String) - this method fwds the call to this overload.
	 */
	public static String normalize(String val, boolean useNullForEmpty)
	{
		String result = (val==null) ? "" : val;
		result = result.trim();
		
		// With useNullForEmpty false, null and blank input both return "", so the result is never
		// null.
		if (result.length()==0 && useNullForEmpty)
		{
			result = null;
		}
		
		return result;
	}
}
