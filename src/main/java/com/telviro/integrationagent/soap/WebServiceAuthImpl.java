/*
 * Holds the user, password and company given to the constructor; the getters only return what was
 * stored. The user is trimmed, the password is kept as given, and the company is passed through
 * StringUtils.normalize(company, false).
 */
package com.telviro.integrationagent.soap;

import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.StringUtils;

public class WebServiceAuthImpl implements WebServiceAuth
{
  private String user;
  private String password;
  private String company;
  
  /**
   * @throws NullArgumentException when user or password is null.
   */
  public WebServiceAuthImpl(String user, String password, String company)
  {
    // Null checks run before trim() so a null user gives NullArgumentException rather than a
    // NullPointerException.
    if (user == null)
      throw new NullArgumentException("user");
    if (password == null)
      throw new NullArgumentException("password");

    // Surrounding whitespace is removed from the user but stays part of the password.
    setUser(user.trim());
    setPassword(password);
    setCompany(StringUtils.normalize(company, false));
  }

  /**
   * The user returned is trimmed.
   */
  @Override
  public String getUser()
  {
    assert user != null;
    
    return user;
  }

  /**
   * The password returned is not trimmed.
   */
  @Override
  public String getPassword()
  {
    assert password != null;
    
    return password;
  }

  @Override
  public String getCompany()
  {
    assert company != null;
    
    return company;
  }

  private void setUser(String user)
  {
    assert user != null;
    // A string passes only if trimming leaves its length unchanged, e.g. " bob" (4) trims to "bob"
    // (3) and fails.
    assert user.trim().length() == user.length();
    
    this.user = user;
  }

  private void setPassword(String password)
  {
    assert password != null;
    
    this.password = password;
  }

  private void setCompany(String company)
  {
    assert company != null;
    assert company.trim().length() == company.length();
    
    this.company = company;
  }
}
