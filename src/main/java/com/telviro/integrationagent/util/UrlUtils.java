package com.telviro.integrationagent.util;

import com.telviro.integrationagent.exceptions.MalformedStringException;
import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class UrlUtils {

	public static enum Requirement {
		OPTIONAL, REQUIRED, DISALLOWED
	}
	
	/**
	 * Normalizes the path of a URL, and optionally ensures a trailing slash exists.
	 * @param url A URL. May not be null.
	 * @param finalSlash If true, a trailing slash will be added if one does not exist. If false, any
	 * final slash will be removed during normalization.
	 * @return A new URL, created by normalizing the path of the input URL, with the final slash added or removed.
	 * @throws NullArgumentException if <code>url</code> is null
	 * @throws URISyntaxException if a new <code>URI</code> cannot be created from the input URL and the final slash flag.
	 */
	public static URI normalize(URI url, boolean finalSlash) throws URISyntaxException {
		if (url == null) throw new NullArgumentException("url");
		
		// Add a final slash if required
		StringBuilder buf = new StringBuilder(url.toString());
		// An empty URL string makes charAt throw StringIndexOutOfBoundsException.
		if (finalSlash && buf.charAt(buf.length() - 1) != '/')
			buf.append('/');
		// Remove any final slash if none required
		else if (!finalSlash && buf.charAt(buf.length() - 1) == '/')
			buf.setLength(buf.length() - 1);
		
		return new URI(buf.toString()).normalize();
	}
	
	/**
	 * Validates that the given URL matches the scheme requirements.
	 * @param url A URL. May not be null.
	 * @param req Determines how the URL's scheme component should be validated. May not be null.
	 * @throws NullArgumentException if <code>url</code> or <code>req</code> are null
	 * @throws URISyntaxException when <code>req</code> requires a scheme and the input URL does not have one, or
	 * <code>req</code> prohibits a scheme and the input URL has one.
	 */
	public static void validateScheme(URI url, Requirement req) throws URISyntaxException {
		if (url == null) throw new NullArgumentException("url");
		if (req == null) throw new NullArgumentException("req");
		
		// OPTIONAL has no case, so any URL passes. The other validators follow the same rule.
		switch (req) {
		case REQUIRED:
			if (url.getScheme() == null)
				throw new URISyntaxException(url.toString(), LogMessages.URL_REQUIRES_SCHEME.getLogMessage());
			break;
		case DISALLOWED:
			if (url.getScheme() != null)
				throw new URISyntaxException(url.toString(), LogMessages.URL_HAS_SCHEME.getLogMessage());
			break;
		}
	}

	/**
	 * Validates that the given URL matches the authority requirements.
	 * @param url A URL. May not be null.
	 * @param req Determines how the URL's authority component should be validated. May not be null.
	 * @throws NullArgumentException if <code>url</code> or <code>req</code> are null.
	 * @throws URISyntaxException when <code>req</code> requires an authority and the input URL does not have one, or
	 * <code>req</code> prohibits an authority and the input URL has one.
	 */
	public static void validateAuthority(URI url, Requirement req) throws URISyntaxException {
		if (url == null) throw new NullArgumentException("url");
		if (req == null) throw new NullArgumentException("req");
		
		switch (req) {
		case REQUIRED:
			if (url.getAuthority() == null)
				throw new URISyntaxException(url.toString(), LogMessages.URL_REQUIRES_AUTHORITY.getLogMessage());
			break;
		case DISALLOWED:
			if (url.getAuthority() != null)
				throw new URISyntaxException(url.toString(), LogMessages.URL_HAS_AUTHORITY.getLogMessage());
			break;
		}		
	}
	
	/**
	 * Validates that the given URL matches the query requirements.
	 * @param url A URL. May not be null.
	 * @param req Determines how the URL's query component should be validated. May not be null.
	 * @throws NullArgumentException if <code>url</code> or <code>req</code> are null.
	 * @throws URISyntaxException when <code>req</code> requires a query and the input URL does not have one, or
	 * <code>req</code> prohibits a query and the input URL has one.
	 */
	public static void validateQuery(URI url, Requirement req) throws URISyntaxException {
		if (url == null) throw new NullArgumentException("url");
		if (req == null) throw new NullArgumentException("req");

		switch (req) {
		case REQUIRED:
			if (url.getQuery() == null)
				throw new URISyntaxException(url.toString(), LogMessages.URL_REQUIRES_QUERY.getLogMessage());
			break;
		case DISALLOWED:
			if (url.getQuery() != null)
				throw new URISyntaxException(url.toString(), LogMessages.URL_HAS_QUERY.getLogMessage());
			break;
		}		
	}

	/**
	 * Validates that the given URL matches the fragment requirements.
	 * @param url A URL. May not be null.
	 * @param req Determines how the URL's fragment component should be validated. May not be null.
	 * @throws NullArgumentException if <code>url</code> or <code>req</code> are null
	 * @throws URISyntaxException when <code>req</code> requires a fragment and the input URL does not have one, or
	 * <code>req</code> prohibits a fragment and the input URL has one.
	 */
	public static void validateFragment(URI url, Requirement req) throws URISyntaxException {
		if (url == null) throw new NullArgumentException("url");
		if (req == null) throw new NullArgumentException("req");

		switch (req) {
		case REQUIRED:
			if (url.getFragment() == null)
				throw new URISyntaxException(url.toString(), LogMessages.URL_REQUIRES_FRAGMENT.getLogMessage());
			break;
		case DISALLOWED:
			if (url.getFragment() != null)
				throw new URISyntaxException(url.toString(), LogMessages.URL_HAS_FRAGMENT.getLogMessage());
			break;
		}		
	}
	
	/**
	 * Parses a string for URL-encoded query parameters.
	 * @param str A string. May not be null.
	 * @param enc The name of an encoding to use for URL-decoding any strings grabbed from <code>str</code>. May not be null
	 * or empty.
	 * @return A map of string keys to string values. Each key represents a distinct query parameter. The order of each value list
	 * for a key matches the order the key/value pairs were found in <code>str</code>. The map and list types are not specified. The map might be empty.
	 * @throws NullArgumentException if <code>str</code> is null.
	 * @throws IllegalArgumentException if <code>enc</code> is null or empty.
	 * @throws MalformedStringException if <code>str</code> contains an empty query parameter key.
	 * @throws UnsupportedEncodingException if <code>enc</code>'s value is an unrecognized encoding name.
	 */
	public static Map<String, List<String>> parseQueryString(String str, String enc) throws UnsupportedEncodingException, MalformedStringException {
		if (str == null) throw new NullArgumentException("str");
		StringUtils.ensureNonEmpty("enc", enc);
		
		// Delimiters are returned as tokens; the "=" token is what marks the key and value.
		// "?a=1&b=&a=2" yields {a=[1, 2], b=[""]}.
		StringTokenizer st= new StringTokenizer(str, "?&=", true);

		Map<String, List<String>> map = new HashMap<String, List<String>>();
		
		String previous = "";
		while (st.hasMoreTokens()) {
			String current = st.nextToken();
			if ("?".equals(current) || "&".equals(current)){
				continue;
			} else if ("=".equals(current)) {
				// The key is the last plain token before "=". Tokens never followed by "=" are
				// dropped, so in "x&a=1" only a is kept. A key that decodes to blank, as in "=1"
				// or "%20=1", throws.
				String key = URLDecoder.decode(previous, enc).trim();
				if (key.length() == 0)
					throw new MalformedStringException(LogMessages.EMPTY_QUERY_PARAM_KEY.getLogMessage(str));
				String val = getQueryParamVal(st, enc);
				
				assert val != null;
				
				// Repeated keys collect their values in the order they appear.
				if (!map.containsKey(key))
					map.put(key, new ArrayList<String>());
				map.get(key).add(val);

				// Reset so that a second "=" right after a value, as in "a=1=2", sees an empty key
				// and throws.
				previous = "";
			} else {
				previous = current;
			}
		}
		
		return map;
	}
	
	private static String getQueryParamVal(StringTokenizer st, String enc) throws UnsupportedEncodingException {
		assert st != null;
		assert enc != null;
		assert enc.length() > 0;

		try {
			String token = st.nextToken();
			String val = URLDecoder.decode(token, enc);
			// An "&" token here means the value was empty; the raw token is checked, so an encoded
			// "%26" stays a value. The separator is consumed, which is harmless since "&" would be
			// skipped anyway.
			if (val == null || "&".equals(token))
				return "";
			return val;
		} catch (NoSuchElementException ex) {
			return "";
		}
	}
}
