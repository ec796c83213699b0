/*
 * Declares the administration operations offered as a web service: status and settings queries,
 * plus suspend, resume, reload and purge for one service named by domain and name or for all
 * services. In AdminGatewayImpl the returned strings are XStream XML, and each state change
 * answers with the status after the change.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.GetStatusException;
import com.telviro.integrationagent.exceptions.IAConfigException;
import com.telviro.integrationagent.exceptions.ServiceCreationException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.exceptions.ServiceRemovalException;
import com.telviro.integrationagent.exceptions.ServiceStateChangeException;

import java.net.URISyntaxException;

public interface AdminGatewayWS
{

  public abstract String getStatus() throws GetStatusException;

  public abstract String displaySettings();

  /**
   * suspend and suspendNow share a signature; AdminGatewayImpl forwards them to separate manager
   * methods, so the difference lies in IAManager.
   */
  public abstract String suspend(String domain, String name) throws ServiceNotFoundException,
      ServiceStateChangeException, GetStatusException;

  public abstract String suspendAll() throws GetStatusException;

  public abstract String suspendNow(String domain, String name) throws ServiceNotFoundException,
      ServiceStateChangeException, GetStatusException;

  public abstract String suspendAllNow() throws GetStatusException;

  public abstract String resume(String domain, String name) throws ServiceNotFoundException,
      ServiceStateChangeException, GetStatusException;

  public abstract String resumeAll() throws GetStatusException;

  public abstract String reload(String domain, String name) throws IAConfigException,
      ServiceNotFoundException, ServiceRemovalException, ServiceCreationException,
      URISyntaxException, GetStatusException;

  public abstract String reloadAll() throws IAConfigException, ServiceRemovalException,
      ServiceCreationException, URISyntaxException, GetStatusException;

  /**
   * Purge operations return no status and may throw any Exception.
   */
  public abstract void purge(String domain, String name) throws Exception;

  public abstract void purgeAll() throws Exception;

}
