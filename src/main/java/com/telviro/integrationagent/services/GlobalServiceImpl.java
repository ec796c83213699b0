/*
 * Holds one service's agent ID, domain, name, URL and password as fixed values set only by the
 * constructor, which checks its arguments and then stores them through private setters that trim
 * every value except the password. The getters only assert that the stored values are still
 * non-empty and trimmed. isRequiredService matches a domain and name against the stored values
 * ignoring case, and GlobalServicePoolImpl relies on it to filter its pool.
 */
package com.telviro.integrationagent.services;

import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.StringUtils;

/**
 * A simple, read-only implementation of the {@link GlobalService} interface.
 * {@link #isRequiredService(String, String)} does a case-insensitive compare
 * of {@code domain} and {@code name}.
 */
public class GlobalServiceImpl implements GlobalService {

   // =================================================
   // [ FIELDS ]
   // =================================================
   
   private String agentId;
   private String domain;
   private String name;
   private String url;
   private String password;
   
   // =================================================
   // [ PUBLIC INTERFACE ]
   // =================================================
   
   /**
    * Constructor
    * @param agentId The Agent ID
    * @param domain The Integration Service domain
    * @param name The Integration Service name
    * @param url The installation URL
    * @param password The password
    */
   public GlobalServiceImpl(String agentId, String domain, String name, String url, String password) {
      StringUtils.ensureNonEmpty("agentId", agentId);
      StringUtils.ensureNonEmpty("domain", domain);
      StringUtils.ensureNonEmpty("url", url);
      // Only null is rejected here: an empty password is stored as given, and because it is never
      // trimmed, "" and " " stay distinct values.
      if (password == null) {
         throw new NullArgumentException("password");
      }
      // The setters run only after the checks above, so each stored value is trimmed: "  ops "
      // becomes "ops". This is why the getters can assert that trim() leaves the length unchanged.
      setAgentId(agentId);
      setDomain(domain);
      setName(name);
      setUrl(url);
      setPassword(password);
   }
   
   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalService#getAgentId()
    */
   @Override
   public String getAgentId() {
      assert (agentId != null);
      assert (agentId.length() > 0);
      assert (agentId.trim().length() == agentId.length());
      return agentId;
   }
   
   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalService#getDomain()
    */
   @Override
   public String getDomain() {
      assert (domain != null);
      assert (domain.length() > 0);
      assert (domain.trim().length() == domain.length());
      return domain;
   }
   
   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalService#getName()
    */
   @Override
   public String getName() {
      assert (name != null);
      assert (name.length() > 0);
      assert (name.trim().length() == name.length());
      return name;
   }
   
   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalService#getUrl()
    */
   @Override
   public String getUrl() {
      assert (url != null);
      assert (url.length() > 0);
      assert (url.trim().length() == url.length());
      return url;
   }
   
   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalService#getPassword()
    */
   @Override
   public String getPassword() {
      // The password is the one field with no trim or emptiness invariant, so only non-null is
      // asserted.
      assert (password != null);
      return password;
   }
   
   /*
    * (non-Javadoc)
    * @see com.telviro.integrationagent.services.GlobalService#isRequiredService(java.lang.String,java.lang.String)
    */
   @Override
   public boolean isRequiredService(String domain, String name) {
      assert (domain != null);
      assert (name != null);
      
      // Only the stored values are trimmed, not the arguments. So ("sales", "NOTIFY") matches a
      // service stored as ("Sales", "Notify"), but (" sales", "notify") does not.
      return (getDomain().equalsIgnoreCase(domain) &&
              getName().equalsIgnoreCase(name));
   }
   
   // =================================================
   // [ PRIVATE IMPLEMENTATION METHODS ]
   // =================================================
   
   private void setAgentId(String agentId) {
      assert agentId != null;
      assert agentId.trim().length() > 0;
      this.agentId = agentId.trim();
   }

   private void setDomain(String domain) {
      assert domain != null;
      assert domain.trim().length() > 0;
      this.domain = domain.trim();
   }

   private void setName(String name) {
      assert name != null;
      assert name.trim().length() > 0;
      this.name = name.trim();
   }
   
   private void setUrl(String url) {
      assert url != null;
      assert url.trim().length() > 0;
      this.url = url.trim();
   }
   
   /**
    * There is no trim here, so leading or trailing spaces in a password are kept as part of it.
    */
   private void setPassword(String password) {
      assert password != null;
      this.password = password;
   }
   
}
