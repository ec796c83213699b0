package com.telviro.integrationagent.services;

import java.util.List;

/**
 * An interface that indicates that the implementing class is capable of 
 * determining which Integration Service on an Integration Agent that was 
 * globally distributed should be contacted for any given pair of Integration 
 * Service {@code domain} and {@code name}, choosing from a pool of
 * {@link GlobalService} objects.
 */
public interface GlobalServicePool {
    
    /**
     * Sets the local Agent ID
     * @param localAgentId The local Agent ID
     */
    public void setLocalAgentId(String localAgentId);
    
    /**
     * Sets the password needed to contact any local Integration Service.
     * @param password The password
     */
    public void setLocalAgentPassword(String password);
    
    /**
     * Replaces the services in the pool with the given services.
     * @param services A set of services
     */
    public void addServices(List<GlobalService> services);
    
    /**
     * Finds an active Integration Service with domain {@code domain} and
     * name {@code name} on the Integration Agent identified by 
     * {@code agentId}. If {@code agentId} is {@code null}, any Integration
     * Agent will do.
     * 
     * @param agentId
     *           The Agent ID or {@code null} if any available service will do 
     * @param domain
     *           The service domain
     * @param name
     *           The service name
     * @return The active Integration Service or {@code null} 
     *         if no such service could be found
     */
    public GlobalService getService(String agentId, String domain, String name);
    
}
