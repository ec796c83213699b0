package com.telviro.integrationagent.services;

import com.telviro.integrationagent.util.StringUtils;

public class ServiceUtils
{
  private static final char ID_DELIM = '|';  
  
  /**
   * Returns the unique service ID for the specified domain and name. 
   * 
   * @throws NullArgumentException if any of the argument are null.
   * @throws EmptyStringArgumentException if any of the arguments have 
   * zero length after being trimmed.
   * 
   * @throws IllegalArgumentException if any of the arguments contain the ID 
   * delimiter, '|'.
   */
  public static String getId(String domain, String name)
  {
    StringUtils.ensureNonEmpty("domain", domain);
    StringUtils.ensureNonEmpty("name", name);

    // The delimiter is checked on the untrimmed input, so any result has exactly one '|' and
    // passes isId.
    if (domain.indexOf(ID_DELIM) != -1)
      throw new IllegalArgumentException(
        LogMessages.DOMAIN_HAS_DELIM.getLogMessage(domain, ID_DELIM));
    if (name.indexOf(ID_DELIM) != -1)
     throw new IllegalArgumentException(
        LogMessages.NAME_HAS_DELIM.getLogMessage(name, ID_DELIM));

    // The capacity uses the untrimmed lengths, which is an upper bound. For example, (" ops ",
    // "pager") yields "ops|pager".
    StringBuffer buf = new StringBuffer(domain.length() + name.length() + 1);
    buf.append(domain.trim());
    buf.append(ID_DELIM);
    buf.append(name.trim());
    
    return buf.toString();      
  }

  /**
   * Returns true if the given string is a valid service ID.
   * 
   * <p>
   * A service ID contains exactly 1 ID delimiter and the leading (before the 
   * delimiter) and trailing (after the delimiter) contain at least some non-
   * whitespace content.
   */
  public static boolean isId(String id)
  {
    if (id == null)
      return false;
    
    int firstDelimIdx = id.indexOf(ID_DELIM);
    int lastDelimIdx = id.lastIndexOf(ID_DELIM);
    
    // Exactly one delimiter is required: "ab" and "a|b|c" both return false.
    if (firstDelimIdx == -1 || firstDelimIdx != lastDelimIdx)
      return false;
    
    String domain = id.substring(0, firstDelimIdx);
    String name = id.substring(firstDelimIdx + 1);
    
    // Each side needs non-whitespace content, so " |pager" and "ops|" return false.
    if (domain.trim().length() == 0)
      return false;
    if (name.trim().length() == 0)
      return false;
    
    return true;
  }

  /**
   * Returns the domain from the specified ID.
   * 
   * @throws NullArgumentException if id is null.
   * @throws EmptyStringArgumentException if id has zero length after being 
   * trimmed.
   * @throws IllegalArgumentException if id is not an valid ID format.
   */
  public static String getDomainFromId(String id)
  {
    StringUtils.ensureNonEmpty("id", id);

    // Rejecting malformed ids here means the single indexOf below always finds the only delimiter.
    if (!isId(id))
      throw new IllegalArgumentException(
        LogMessages.MALFORMED_SERVICE_ID.getLogMessage(id, ID_DELIM));
    
    int delimIdx = id.indexOf(ID_DELIM);
    // The domain is trimmed on the way out: " ops | pager " gives "ops".
    return id.substring(0, delimIdx).trim();
  }
  
  /**
   * Returns the name from the specified ID.
   * 
   * @throws NullArgumentException if id is null.
   * @throws EmptyStringArgumentException if id has zero length after being 
   * trimmed.
   * @throws IllegalArgumentException if id is not an valid ID format.
   */
  public static String getNameFromId(String id)
  {
    StringUtils.ensureNonEmpty("id", id);

    if (!isId(id))
      throw new IllegalArgumentException(
        LogMessages.MALFORMED_SERVICE_ID.getLogMessage(id, ID_DELIM));

    int delimIdx = id.indexOf(ID_DELIM);
    // The name is trimmed too: " ops | pager " gives "pager".
    return id.substring(delimIdx + 1).trim();
  }
}
