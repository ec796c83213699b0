package com.telviro.integrationagent.services;

/**
 * This interface is an example integration agent service.
 */
public interface StubService
{
  /**
   * Returns the value that was passed in.
   */
  String echo(String in);
}
