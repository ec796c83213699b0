package com.telviro.integrationagent.util;

/**
 * Utility methods for processing http resources;
 * 
 */
public class HttpUtils
{
	private static final String DEFAULT_CHARSET = "ISO-8859-1";
	private static final String CONTENT_TYPE_CHARSET = "charset";
	
	/**
	 * Retrieves the char set that's found within <code>contentType</code>.
	 *
	 * @param contentType String representing the value of the Content-Type http header.
	 * @return The char set; if it cannot be retrieved, DEFAULT_CHARSET.
	 */
	public static String getCharSet(String contentType)
	{
		if(contentType == null)
		{
			return DEFAULT_CHARSET;
		}
		
		try
		{
			//take the substring of the Content-Type header following
			//the charset parameter to get the actual charset value
			int charsetIdx = contentType.lastIndexOf(CONTENT_TYPE_CHARSET);
			
			//Must be preceded by =
			int equalsIdx = contentType.indexOf('=',charsetIdx);
			// Both are checked together because indexOf with a start of -1 begins at 0 and could
			// find an unrelated '='. The last "charset" occurrence wins, matched case-sensitively.
			if(charsetIdx < 0 || equalsIdx < 0)
			{
				return DEFAULT_CHARSET;
			}
			// The value after '=' is kept, so "text/html; charset=UTF-8" gives "UTF-8". Quotes and
			// a following parameter are dropped: "charset=\"UTF-8\"; format=flowed" gives "UTF-8".
			String charset = contentType.substring(equalsIdx+1).replaceFirst(";.*", "").replace("\"", "").trim();
			
			if(charset.length() > 0)
			{
				return charset.trim();
			}
		}
		catch(IndexOutOfBoundsException ex)
		{
		    //No charset could be found; fall back to DEFAULT_CHARSET
		}
		
		return DEFAULT_CHARSET;
	}
}
