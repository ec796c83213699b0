package com.telviro.integrationagent.xml;

import com.telviro.integrationagent.HeartbeatStats;
import com.telviro.integrationagent.exceptions.DomainNotFoundException;
import com.telviro.integrationagent.exceptions.EmptyStringArgumentException;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.services.ServiceStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of agent status. Dates are cloned on the way in and on the way out. The domain, service
 * and server lists are built at construction and wrapped as unmodifiable, so later changes to the
 * caller's iterators or Dates do not show.
 */
public class GetStatusResponseImpl implements GetStatusResponse {
	/**
	 * {@link Comparator} implementation for {@link ServiceStats}. Its
	 * purpose is to order {@link ServiceStats} by domain and then by
	 * name within the domain.
	 */
	private class ServiceComparator implements Comparator<ServiceStats> {
		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(ServiceStats o1, ServiceStats o2) {
			if(o1 == null)
				throw new NullArgumentException("o1");
			
			if(o2 == null)
				throw new NullArgumentException("o2");
			
			// This comparator is used only on one domain's list, where domainCompare is always 0
			// and the name alone decides. A null domain or name throws NullPointerException.
			int domainCompare = o1.getDomain().compareTo(o2.getDomain());
			int nameCompare = o1.getName().compareTo(o2.getName());
			
			return domainCompare == 0
				? nameCompare
				: domainCompare
			;
		}
	}
	
	/**
	 * {@link Comparator} implementation for {@link HeartbeatStats}. Its
	 * purpose is to order {@link HeartbeatStats} by URL.
	 */
	private class ServerComparator implements Comparator<HeartbeatStats> {
		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(HeartbeatStats o1, HeartbeatStats o2) {
			if(o1 == null)
				throw new NullArgumentException("o1");
			
			if(o2 == null)
				throw new NullArgumentException("o2");
			
			// Servers with equal URLs compare as 0 and keep their input order, because
			// Collections.sort is stable.
			return o1.getUrl().compareTo(o2.getUrl());
		}
		
	}
	
	/**
	 * The version of the Integration Agent.
	 */
	private String version;
	
	/**
	 * The release date of the Integration Agent.
	 */
	private Date releaseDate;

	/**
	 * The startup timestamp of the Integration Agent.
	 */
	private Date startTimestamp;
	
	/**
	 * The id of the Integration Agent.
	 */
	private String id;
	
	/**
	 * The domains in which the Integration Agent contains services, in
	 * sorted order.
	 */
	private List<String> sortedDomains;
	
	/**
	 * {@link Map} from {@link String} to {@link List}, where each
	 * {@link String} is a domain name and each {@link List} holds the
	 * {@link ServiceStats} in the domain.
	 */
	private Map<String,List<ServiceStats>> sortedServicesMap;

	/**
	 * The servers.
	 */
	private List<HeartbeatStats> sortedServers;
	
	/**
	 * Constructs a {@link GetStatusResponseImpl} containing the specified
	 * data.
	 * 
	 * @param version Version of the Integration Agent (e.g., a.b.c).
	 * @param releaseDate Release date of the current version.
	 * @param startTimestamp Specifies the date the Integration Agent was started.
	 * @param id The id of the Integration Agent.
	 * @param services The services that perform the installed actions. The
	 * services are copied when this object is constructed.
	 * @param servers The servers.
	 * 
	 * @throws EmptyStringArgumentException Thrown if version or id is empty.
	 * @throws NullArgumentException Thrown if version, releaseDate, startTimestamp,
	 * id, services or servers are null.
	 */
	public GetStatusResponseImpl(
		String version, Date releaseDate, Date startTimestamp, String id,
		Iterator<ServiceStats> services, Iterator<HeartbeatStats> servers) {
		
		// The arguments are checked here rather than in the setters, because the setters only
		// assert and asserts are skipped unless enabled. A version or id made only of whitespace
		// counts as empty.
		if(version == null) 
			throw new NullArgumentException("version");
		if(version.trim().length() == 0) 
			throw new EmptyStringArgumentException("version");
		if(releaseDate == null)
			throw new NullArgumentException("releaseDate");
		if(startTimestamp == null) 
			throw new NullArgumentException("startTimestamp");		
		if(id == null) 
			throw new NullArgumentException("id");
		if(id.trim().length() == 0) 
			throw new EmptyStringArgumentException("id");
		if(services == null)
			throw new NullArgumentException("services");
		if(servers == null)
			throw new NullArgumentException("servers");
		
		setVersion(version);
		setReleaseDate(releaseDate);
		setStartTimestamp(startTimestamp);
		setId(id);
		// Both iterators are drained during construction and are left exhausted for the caller.
		setSortedServices(services);
		setSortedServers(servers);
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.GetStatusResponse#getVersion()
	 */
	public String getVersion() {
		return version;
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.GetStatusResponse#getReleaseDate()
	 */
	public Date getReleaseDate() {
		// Return a copy for immutability
		return (Date)releaseDate.clone();
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.GetStatusResponse#getStartTimestamp()
	 */
	public Date getStartTimestamp() {
		// Return a copy for immutability
		return (Date)startTimestamp.clone();
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.GetStatusResponse#getId()
	 */
	public String getId() {
		return id;
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.GetStatusResponse#getSortedDomains()
	 */
	public Iterator<String> getSortedDomains() {
		return sortedDomains.iterator();
	}
	
	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.GetStatusResponse#
	 * 	getSortedServices(java.lang.String)
	 */
	public Iterator<ServiceStats> getSortedServices(String domain)
		throws DomainNotFoundException {
		
		if(domain == null)
			throw new NullArgumentException("domain");
		
		if(domain.trim().length() == 0)
			throw new EmptyStringArgumentException("domain");
		
		// The lookup uses the domain exactly as passed, without trimming, so " a" and "a" are
		// different keys. If no services were given, every domain throws DomainNotFoundException.
		if(!sortedServicesMap.containsKey(domain)) 
			throw new DomainNotFoundException(domain);
		
		// The stored list is unmodifiable, so remove on this iterator throws
		// UnsupportedOperationException.
		return sortedServicesMap.get(domain).iterator();
	}

	/* (non-Javadoc)
	 * @see com.telviro.integrationagent.xml.GetStatusResponse#getSortedServers()
	 */
	public Iterator<HeartbeatStats> getSortedServers() {
		return sortedServers.iterator();
	}
	
	/**
	 * Sets the version of the Integration Agent.
	 * 
	 * @param version The version of the Integration Agent.
	 */
	private void setVersion(String version) {
		assert version != null;
		assert version.trim().length() > 0;
		this.version = version;
	}

	/**
	 * Sets the release date of the Integration Agent.
	 * 
	 * @param releaseDate The release date of the Integration Agent.
	 */
	private void setReleaseDate(Date releaseDate) {
		assert releaseDate != null;
		// The date is cloned so that a caller changing its Date afterwards does not change this
		// response.
		this.releaseDate = (Date)releaseDate.clone();
	}
	
	/**
	 * Sets the startup timestamp of the Integration Agent.
	 * 
	 * @param startTimestamp The startup timestamp of the Integration Agent.
	 */
	private void setStartTimestamp(Date startTimestamp) {
		assert startTimestamp != null;
		this.startTimestamp = (Date)startTimestamp.clone();
	}

	/**
	 * Sets the Integration Agent's unique ID.
	 * 
	 * @param id The Integration Agent's unique ID.
	 */
	private void setId(String id) {
		assert id != null;
		assert id.trim().length() > 0;
		this.id = id;
	}
	
	/**
	 * Groups the specified {@link ServiceStats} by domain and sorts both
	 * the domains and the services within each domain, for use by
	 * {@link #getSortedDomains()} and {@link #getSortedServices(String)}.
	 * 
	 * @param services The services to sort.
	 */
	private void setSortedServices(Iterator<ServiceStats> services) {
		assert services != null;
		
		// Arrange the services by domain
		sortedServicesMap = new HashMap<String,List<ServiceStats>>();
		while(services.hasNext()) {
			ServiceStats service = services.next();
			// Services are grouped in a HashMap, whose key order is arbitrary, which is why the
			// domains are sorted separately below. A null element throws NullPointerException
			// here.
			List<ServiceStats> domainServices = sortedServicesMap.get(service.getDomain());
			
			// If no list for the domain of this service, create one
			if(domainServices == null) {
				domainServices = new ArrayList<ServiceStats>();
				sortedServicesMap.put(service.getDomain(), domainServices);
			}
			
			// Store in the array of services for this domain
			domainServices.add(service);
		}
		
		// Create and sort a new list of domains.
		sortedDomains = new ArrayList<String>(sortedServicesMap.keySet());
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(sortedDomains);
		// Make the domains list immutable
		sortedDomains = Collections.unmodifiableList(sortedDomains);
		
		// Sort the services in each domain
		for(String domain : sortedDomains) {
			List<ServiceStats> domainList = sortedServicesMap.get(domain);
			// Replacing the value of an existing key is safe inside this loop, because the loop
			// walks the separate sortedDomains list rather than the map's key set.
			Collections.sort(domainList, new ServiceComparator());
			// Make each list in the map immutable
			sortedServicesMap.put(domain, Collections.unmodifiableList(domainList));
		}
	}

	/**
	 * Stores all servers, sorted by URL, in {@link #sortedServers}.
	 * 
	 * @param servers The servers to sort.
	 */
	private void setSortedServers(Iterator<HeartbeatStats> servers) {
		assert servers != null;
		
		sortedServers = new ArrayList<HeartbeatStats>();
		// Duplicates are kept, and an empty iterator gives an empty list.
		while(servers.hasNext()) {
			sortedServers.add(servers.next());
		}

		Collections.sort(sortedServers, new ServerComparator());
		sortedServers = Collections.unmodifiableList(sortedServers);
	}
}
