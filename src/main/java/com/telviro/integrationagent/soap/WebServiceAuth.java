package com.telviro.integrationagent.soap;

/**
 * Identifies a user on behalf of whom web service requests will 
 * be made. 
 */
public interface WebServiceAuth
{
  /**
   * Returns the user name.
   */
  public String getUser();
  
  /**
   * Returns the password.
   */
  public String getPassword();
  
  /**
   * Returns the company.
   */
  public String getCompany();
}
