/*
 * Chooses which agent should handle a given service domain and name. A request for the local
 * agent, or for any agent, is first checked against the local ServicesManager and succeeds there
 * only if that service is ACTIVE. Requests for other agents, and any-agent requests with no active
 * local service, are matched against a list of registered services, and one match is picked at
 * random. The local agent ID, password and ServicesManager must be set before getService is
 * called, since the lookups assert they are present. addServices and getService both lock the
 * pool, so a lookup never sees a half-replaced list.
 */
package com.telviro.integrationagent.services;

import com.telviro.integrationagent.IntegrationAgentObject;
import com.telviro.integrationagent.ServicesManager;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ServiceNotFoundException;
import com.telviro.integrationagent.util.MathUtils;
import com.telviro.integrationagent.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A very simple implementation of the {@link GlobalServicePool} interface that
 * selects a random service from the list of previously registered services.
 */
public class GlobalServicePoolImpl 
   extends IntegrationAgentObject 
   implements GlobalServicePool {

   private String localAgentId;
   private ServicesManager localServicesManager;
   /**
    * Starts empty from the constructor, so until addServices runs, only the local lookup can find
    * anything.
    */
   private List<GlobalService> services;
   private String localAgentPassword;
   
   /**
    * Constructor
    */
   public GlobalServicePoolImpl() {
      setServices(new ArrayList<GlobalService>());
   }
   
   /**
    * Sets the local Services Manager
    * @param localServicesManager The local Services Manager
    */
   public void setLocalServicesManager(ServicesManager localServicesManager) {
      if (localServicesManager == null) {
         throw new NullArgumentException("localServicesManager");
      }
      this.localServicesManager = localServicesManager;
   }
   
   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalServicePool#setLocalAgentId(java.lang.String)
    */
   @Override
   public void setLocalAgentId(String localAgentId) {
      StringUtils.ensureNonEmpty("localAgentId", localAgentId);
      // Stored normalized, the same way getService normalizes the requested agentId before
      // comparing the two with equals.
      this.localAgentId = StringUtils.normalize(localAgentId);
   }
   
   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalServicePool#setLocalAgentPassword(java.lang.String)
    */
   @Override
   public void setLocalAgentPassword(String password) {
      assert (password != null);
      this.localAgentPassword = password;
   }
   
   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalServicePool#addServices(java.util.List)
    */
   @Override
   public synchronized void addServices(List<GlobalService> services) {
      // Clears and refills the pool's own list instead of keeping the caller's list, so later
      // changes to the argument do not alter the pool. A duplicate entry is kept, and so it is
      // twice as likely to be picked.
      getServices().clear();
      getServices().addAll(services);
   }

   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalServicePool#getService(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public synchronized GlobalService getService(String agentId, String domain, String name) {
      
      // The branches below test the normalized value against null, and null selects the any-agent
      // path.
      agentId = StringUtils.normalize(agentId);
      
      if (agentId != null) {
         getLogger().info(LogMessages.GLOBAL_SERVICE_POOL_LOOKUP_ONE_AGENT_BEGIN.getLogMessage(domain, name, agentId));
      } else {
         getLogger().info(LogMessages.GLOBAL_SERVICE_POOL_LOOKUP_ALL_AGENTS_BEGIN.getLogMessage(domain, name));
      }
      
      GlobalService service = null;
      
      // With a local ID of "A1": a null agentId checks the local service and then the remote ones;
      // "A1" checks only the local service and never falls back to the list; "B2" searches only
      // the listed services of agent B2. Agent IDs are compared with equals, so the match is
      // case-sensitive.
      if (agentId == null) {
         // Any agent will do: prefer the local service, otherwise pick one of
         // the remote services.
         if ((service = getLocalService(domain, name)) == null) {
            service = getRemoteService(null, domain, name); 
         }
      } else if (agentId.equals(getLocalAgentId())) {
         // If we're looking for a service on the local host check it
         service = getLocalService(domain, name);
      } else {
         // Look for the service on the specified remote agent
         service = getRemoteService(agentId, domain, name);
      }
      
      if (service != null) {
         getLogger().info(LogMessages.GLOBAL_SERVICE_POOL_LOOKUP_SUCCESS.getLogMessage(service.getAgentId()));
      } else {
         getLogger().info(LogMessages.GLOBAL_SERVICE_POOL_LOOKUP_FAILURE.getLogMessage());
      }
      
      return service;
   }
   
   // =======================================================
   // [ PRIVATE IMPLEMENTATION ]
   // =======================================================
   
   private List<GlobalService> getServices() {
      return services;
   }
   
   private void setServices(List<GlobalService> services) {
      this.services = services;
   }
   
   private String getLocalAgentId() {
      assert (localAgentId != null);
      return localAgentId;
   }
   
   private ServicesManager getLocalServicesManager() {
      assert (localServicesManager != null);
      return localServicesManager;
   }
   
   private GlobalService getLocalService(String domain, String name) {
      
      assert (domain != null);
      assert (domain.length() > 0);
      assert (domain.trim().length() == domain.length());
      assert (name != null);
      assert (name.length() > 0);
      assert (name.trim().length() == name.length());
      
      getLogger().debug(LogMessages.GLOBAL_SERVICE_POOL_LOCAL_LOOKUP_BEGIN.getLogMessage(getLocalAgentId()));
      
      try {
         
         // The service state may change right after this check; an
         // approximate answer is good enough here.
         ServiceProxy proxy = getLocalServicesManager().getProxy(domain, name);
         // Any state other than ACTIVE gives null, which lets the any-agent branch fall back to
         // remote services.
         if (proxy.getRuntimeState() == RuntimeState.ACTIVE) {
            // A new GlobalServiceImpl is built on each call from the live proxy. The local service
            // is therefore described by the local agent ID and local password, not by any entry in
            // the list.
            return new GlobalServiceImpl(getLocalAgentId(), 
                                         proxy.getDomain(), 
                                         proxy.getName(), 
                                         proxy.getUrl().toString(),
                                         getLocalAgentPassword());
         } else {
            getLogger().debug(LogMessages.GLOBAL_SERVICE_POOL_LOCAL_LOOKUP_FAILURE_NOT_ACTIVE.getLogMessage());
            return null;
         }
         
      } catch (ServiceNotFoundException ex) {
         // A missing local service is handled like an inactive one: the lookup reports no result
         // instead of throwing.
         getLogger().debug(LogMessages.GLOBAL_SERVICE_POOL_LOCAL_LOOKUP_FAILURE_NOT_FOUND.getLogMessage());
         return null;
      }

   }
   
   private GlobalService getRemoteService(String agentId, String domain, String name) {

      assert (domain != null);
      assert (name != null);
      
      // This should have already been trapped
      assert (getLocalAgentId().equals(agentId) == false);
      
      if (agentId != null) {
         getLogger().debug(LogMessages.GLOBAL_SERVICE_POOL_REMOTE_LOOKUP_ONE_AGENT_BEGIN.getLogMessage(agentId));
      } else {
         getLogger().debug(LogMessages.GLOBAL_SERVICE_POOL_REMOTE_LOOKUP_ALL_AGENTS_BEGIN.getLogMessage(domain, name));
      }
      
      List<GlobalService> hits = new ArrayList<GlobalService>();
      // List entries with the local agent ID are skipped, so the local service is reported only
      // through getLocalService and its ACTIVE check.
      for (GlobalService service : getServices()) {
         
         // Not our local service
         if (service.getAgentId().equals(getLocalAgentId())) {
            continue;
         }
         
         // We have a target agent and it doesn't match
         if (agentId != null && !service.getAgentId().equals(agentId)) {
            continue;
         }
         
         // The service name and domain must match
         if (service.isRequiredService(domain, name)) {
            hits.add(service);
         }
      }
      
      // No matching remote service
      if (hits.size() == 0) {
         return null;
      }
      
      getLogger().debug(LogMessages.GLOBAL_SERVICE_POOL_REMOTE_LOOKUP_SUCCESS.getLogMessage(hits.size()));
      
      // MathUtils.getRandomInt is given 0 and hits.size() - 1 as bounds; with 3 hits that is 0 and
      // 2. The hits keep the order of the list passed to addServices.
      return hits.get(MathUtils.getRandomInt(0, hits.size() - 1));
      
   }
   
   private String getLocalAgentPassword() {
      assert (localAgentPassword != null);
      return localAgentPassword;
   }
   
}
