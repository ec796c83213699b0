package com.telviro.integrationagent.services;

/**
 * Represents essential read-only information about an Integration Service on an
 * Integration Agent that has been globally distributed: the Agent ID, domain,
 * name, URL and the APXML password needed to communicate with the service.
 */
public interface GlobalService {

   /**
    * Gets the Agent ID
    * @return The Agent ID
    */
   public String getAgentId();

   /**
    * Gets the domain
    * @return The domain
    */
   public String getDomain();

   /**
    * Gets the name
    * @return The name
    */
   public String getName();

   /**
    * Gets the service URL
    * @return The service URL
    */
   public String getUrl();

   /**
    * Gets the required service password.
    * @return The password, possibly the empty string
    */
   public String getPassword();

   /**
    * Indicates if this service has the specified domain and name.
    * 
    * @param domain
    *           The domain
    * @param name
    *           The name
    * @return {@code true} if the service has the specified ID and;
    *         {@code false} otherwise.
    */
   public boolean isRequiredService(String domain, String name);
   
}
