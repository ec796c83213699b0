/*
 * Implements the echo service by returning its argument unchanged, null included.
 */
package com.telviro.integrationagent.services;

public class StubServiceImpl implements StubService
{
  @Override
  public String echo(String in)
  {
    return in;
  }
}
