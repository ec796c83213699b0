package com.telviro.integrationagent;

import java.net.URI;
import java.util.Date;

/**
 * The URL and the status are never null. Either timestamp may be null when it is not known.
 */
public interface HeartbeatStats {
    /**
     * UNKNOWN is the status of stats created from a URL alone.
     */
    enum Status {
        UNKNOWN,
        FAILED,
        PRIMARY_CONNECTED,
        PRIMARY_ACCEPTED,
        SECONDARY_CONNECTED,
        SECONDARY_ACCEPTED,
        CONNECTED,
        ACCEPTED
    };
    
    /**
     * Returns the URL for the stats object
     * 
     * @return URL for the stats object. Will never be null. 
     */
    URI getUrl();
    
    /**
     * Returns the status of the url
     * 
     * @return Status of the url. Will never be null;
     */
    Status getStatus(); 
    
    /**
     * Returns the last time the status changed
     * 
     * @return Last status change timestamp, or null if none is known.
     */
    Date getLastChangeTimestamp();
    
    /**
     * Returns the last time an attempt was made on the url
     * 
     * @return Last attempt timestamp, or null if none is known.
     */
    Date getLastAttemptTimestamp();    

}
