package org.mule.providers.soap.axis.extensions;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * <code>MuleProviderUtil</code> converts between class arrays and delimited
 * class name strings.
 */
public class MuleProviderUtil
{
    /**
     * Delimiter for separating classnames
     */
    private static String CLASSNAME_DELIM = ",";
    
    /**
     * Deconstructs the given classes into a single delimited String. This
     * <code>String</code> value is a conveinience and allows multiple classes
     * to be declared.
     */
    public static String getClassName(final Class<?>[] classes)
    {
    	if (classes == null)
    	{
    		throw new IllegalArgumentException("null classes");
    	}
    	
    	// Rejecting an empty array also keeps the trim below from setting a negative length.
    	if (classes.length == 0)
    	{
    		throw new IllegalArgumentException("empty classes");
    	}
    	
    	final StringBuilder builder = new StringBuilder();
    	
    	for (final Class<?> clazz : classes)
    	{
    		// Each name gets a trailing delimiter, later cut: {String.class, Integer.class} gives
    		// "java.lang.String,java.lang.Integer".
    		builder.append(clazz.getName()).append(CLASSNAME_DELIM);
    	}
    	
    	// remove last comma
    	builder.setLength(builder.length() - 1);
    	
    	return builder.toString();
    }
	
    /**
     * Loads each class named in the delimited string with the given class loader.
     */
    public static Class<?>[] getClasses(final String className, final ClassLoader cl)
    	throws ClassNotFoundException
    {
        if (className == null) {
            throw new IllegalArgumentException("null className");
        }
        
        if (className.trim().isEmpty()) {
            throw new IllegalArgumentException("empty className");
        }
        
        final ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
        
        // The tokenizer skips empty tokens, so "a,,b," yields two names and a string of only
        // commas yields an empty array. Spaces around names are kept.
        final StringTokenizer tokenizer = new StringTokenizer(className, CLASSNAME_DELIM);
        
        while(tokenizer.hasMoreTokens()) {
            final String clazzName = tokenizer.nextToken();
            // The first unloadable name aborts the whole call.
            final Class<?> clazz = cl.loadClass(clazzName);
            classes.add(clazz);
        }
        return classes.toArray(new Class[classes.size()]);
    }
}
