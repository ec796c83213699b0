/*
 * Exposes administration of the integration agent's services by forwarding each request to an
 * IAManager and answering with XML. The suspend, resume and reload calls for one service first
 * check that domain and name are non-empty, then act through the manager, then return getStatus(),
 * so the caller sees the status as it stands after the change. Every public operation is
 * synchronized on the gateway, so admin requests run one at a time, and setIAManager must be
 * called before any of them.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.GetStatusException;
import com.telviro.integrationagent.exceptions.IAConfigException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ServiceCreationException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.exceptions.ServiceRemovalException;
import com.telviro.integrationagent.exceptions.ServiceStateChangeException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.util.StringUtils;
import com.thoughtworks.xstream.XStream;

import java.net.URISyntaxException;

public class AdminGatewayImpl extends WebServiceGatewayImpl implements AdminGateway, AdminGatewayWS
{

  /**
   * Target of every operation; it stays null until setIAManager runs, and getIAManager turns a
   * missing manager into UnsetEntityException rather than a NullPointerException.
   */
  private IAManager iaManager;
  
  public void setIAManager(final IAManager iaManager)
  {
    if (iaManager == null)
    {
      throw new NullArgumentException("iaManager");
    }
    this.iaManager = iaManager;
  }

  /**
   * Serializes the manager's status object into XML with a fresh XStream per call; the other
   * synchronized methods call this while already holding the same monitor, which Java allows
   * because monitors are reentrant.
   */
  public synchronized String getStatus() throws GetStatusException
  {
    XStream xstream = new XStream();
    return xstream.toXML(getIAManager().getStatus());
  }

  public synchronized String displaySettings()
  {
    XStream xstream = new XStream();
    return xstream.toXML(getIAManager().displaySettings());
  }

  public synchronized String suspend(final String domain, final String name)
      throws ServiceNotFoundException, ServiceStateChangeException, GetStatusException
  {
    // Checked before the manager is touched, so an argument that fails this check leaves every
    // service as it was.
    StringUtils.ensureNonEmpty("domain", domain);
    StringUtils.ensureNonEmpty("name", name);
    getIAManager().suspend(domain, name);
    return getStatus();
  }

  public synchronized String suspendAll() throws GetStatusException
  {
    getIAManager().suspendAll();
    return getStatus();
  }

  public synchronized String suspendNow(final String domain, final String name)
      throws ServiceNotFoundException, ServiceStateChangeException, GetStatusException
  {
    StringUtils.ensureNonEmpty("domain", domain);
    StringUtils.ensureNonEmpty("name", name);
    getIAManager().suspendNow(domain, name);
    return getStatus();
  }

  public synchronized String suspendAllNow() throws GetStatusException
  {
    getIAManager().suspendAllNow();
    return getStatus();
  }

  public synchronized String resume(final String domain, final String name)
      throws ServiceNotFoundException, ServiceStateChangeException, GetStatusException
  {
    StringUtils.ensureNonEmpty("domain", domain);
    StringUtils.ensureNonEmpty("name", name);
    getIAManager().resume(domain, name);
    return getStatus();
  }

  public synchronized String resumeAll() throws GetStatusException
  {
    getIAManager().resumeAll();
    return getStatus();
  }

  public synchronized String reload(final String domain, final String name)
      throws IAConfigException, ServiceNotFoundException, ServiceRemovalException,
      ServiceCreationException, URISyntaxException, GetStatusException
  {
    StringUtils.ensureNonEmpty("domain", domain);
    StringUtils.ensureNonEmpty("name", name);
    // Reload can fail in several ways, from configuration to URI syntax; any of them propagates
    // before getStatus runs, so no status is returned.
    getIAManager().reload(domain, name);
    return getStatus();
  }

  public synchronized String reloadAll() throws IAConfigException, ServiceRemovalException,
      ServiceCreationException, URISyntaxException, GetStatusException
  {
    getIAManager().reloadAll();
    return getStatus();
  }

  /**
   * Unlike the other per-service operations, purge returns nothing and declares plain Exception,
   * so callers must ask getStatus themselves.
   */
  public synchronized void purge(final String domain, final String name) throws Exception
  {
    StringUtils.ensureNonEmpty("domain", domain);
    StringUtils.ensureNonEmpty("name", name);
    getIAManager().purge(domain, name);
  }

  public synchronized void purgeAll() throws Exception
  {
    getIAManager().purgeAll();
  }

  //
  // Private instance methods
  //
  
  private IAManager getIAManager()
  {
    if (iaManager == null)
    {
      throw new UnsetEntityException("iaManager");
    }
    return iaManager;
  }
  
}
