package com.telviro.integrationagent.xml;

import com.telviro.integrationagent.HeartbeatStats;
import com.telviro.integrationagent.exceptions.DomainNotFoundException;
import com.telviro.integrationagent.services.ServiceStats;

import java.util.Date;
import java.util.Iterator;

/**
 * Data class for a GetStatus response.
 */
public interface GetStatusResponse {
	/**
	 * Returns the version of the Integration Agent.
	 * 
	 * @return The version of the Integration Agent.
	 */
	String getVersion();

	/**
	 * Returns the release date of the Integration Agent.
	 * 
	 * @return The release date of the Integration Agent.
	 */
	Date getReleaseDate();
	
	/**
	 * Returns the startup timestamp of the Integration Agent.
	 * 
	 * @return The startup timestamp of the Integration Agent.
	 */
	Date getStartTimestamp();
	
	/**
	 * Returns the id of the Integration Agent.
	 * 
	 * @return The id of the Integration Agent.
	 */
	String getId();
	
	/**
	 * Returns an {@link Iterator} that returns the domains in which the
	 * Integration Agent contains services. The domains are returned in the
	 * natural order for {@link String}.
	 * 
	 * @return {@link Iterator} that returns the domains in which the
	 * Integration Agent contains services.
	 */
	Iterator<String> getSortedDomains();
	
	/**
	 * Returns an {@link Iterator} over the {@link ServiceStats} in the
	 * specified domain. The {@link ServiceStats} are returned ordered
	 * by name.
	 * 
	 * @param domain The domain from which to get services.
	 * 
	 * @return {@link Iterator} over the {@link ServiceStats} in
	 * domain.
	 * 
	 * @throws EmptyStringArgumentException Thrown if domain is empty or
	 * contains only whitespace.
	 * @throws NullArgumentException Thrown if domain is null.
	 * @throws DomainNotFoundException Thrown if the Status object does not
	 * contain services in the specified domain.
	 */
	Iterator<ServiceStats> getSortedServices(String domain)
		throws DomainNotFoundException;
	
	/**
	 * Returns an {@link Iterator} over the {@link HeartbeatStats}
	 * representing the statuses of the servers. The {@link HeartbeatStats}
	 * are returned ordered by URL.
	 * 
	 * @return {@link Iterator} over the {@link HeartbeatStats}
	 * representing the statuses of the servers.
	 */
	Iterator<HeartbeatStats> getSortedServers();
}
