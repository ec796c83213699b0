/*
 * Declares the one operation that points a gateway at a URI.
 */
package com.telviro.integrationagent;

import java.net.URI;

public interface Gateway
{

  public void setUrl(URI url) throws Exception;

}
