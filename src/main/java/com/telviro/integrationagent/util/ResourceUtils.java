package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.SystemResourceNotFoundException;

import java.io.InputStream;

public class ResourceUtils
{
	/**
     * Retrieves and returns the system resource at <code>resource</code>.  A system resource
     * provides access to a file anywhere on the classpath.
     * 
     * The <code>resource</code> will be normalized prior to retrieval.
     * 
	 * @param resource The path to a resource on the classpath to retrieve.
     * 
	 * @return The {@code InputStream} relative to <code>resource</code>.
	 * 
	 * @throws SystemResourceNotFoundException if <code>resource</code> couldn't be located.
	 * @throws NullArgumentException if <code>resource</code> is null.
	 * @throws EmptyStringArgumentException if <code>resource</code> is empty.
	 */
	public static InputStream getResourceAsStream(String resource) 
	throws SystemResourceNotFoundException
	{
		StringUtils.ensureNonEmpty("resource", resource);
		
		// Never null here because ensureNonEmpty already rejected blank input. Surrounding
		// whitespace is removed.
		resource = StringUtils.normalize(resource);
		
		// Looks only through the system class loader, not the thread context loader or this
		// class's loader. The caller owns the returned stream and must close it.
		InputStream is = ClassLoader.getSystemResourceAsStream(resource);
		if (is==null)
		{
			throw new SystemResourceNotFoundException(resource);
		} else 
		{
			return is;
		}
	}
}
