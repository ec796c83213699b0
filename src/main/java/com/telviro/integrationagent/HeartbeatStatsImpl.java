/*
 * Holds the heartbeat status of one server URL for reporting. The one-argument constructor gives
 * status UNKNOWN with both timestamps null, while the full constructor requires every value to be
 * non-null. The setters are private, so the values are fixed once constructed, and the timestamps
 * are cloned both on the way in and on the way out so callers cannot change the stored dates.
 */
package com.telviro.integrationagent;

import com.telviro.integrationagent.exceptions.NullArgumentException;

import java.net.URI;
import java.util.Date;

public class HeartbeatStatsImpl implements HeartbeatStats {
    private URI url;
    private Status status;
    private Date lastChangeTimestamp;
    private Date lastAttemptTimestamp;

    /**
     * Leaves both timestamps null, which is why their getters check for null before cloning.
     */
    public HeartbeatStatsImpl(URI url) {
        if (url == null) {
            throw new NullArgumentException("url");
        }

        setUrl(url);
        setStatus(Status.UNKNOWN);
    }

    /**
     * All four arguments are checked before any field is set, so a null argument fails with its
     * own name and no partly built object is created.
     */
    public HeartbeatStatsImpl(URI url, Status status, Date lastChangeTimestamp,
           Date lastAttemptTimestamp) {
        if (url == null) {
            throw new NullArgumentException("url");
        }
        if (status == null) {
            throw new NullArgumentException("status");
        }
        if (lastChangeTimestamp == null) {
            throw new NullArgumentException("lastChangeTimestamp");
        }
        if (lastAttemptTimestamp == null) {
            throw new NullArgumentException("lastAttemptTimestamp");
        }
        
        setUrl(url);
        setStatus(status);
        setLastChangeTimestamp(lastChangeTimestamp);
        setLastAttemptTimestamp(lastAttemptTimestamp);
    }

    /**
     * {@inheritDoc}
     */  
    public URI getUrl() {
        return url;
    }  

    /**
     * {@inheritDoc}
     */  
    public Status getStatus() {
        return status;
    }
    
    /**
     * {@inheritDoc}
     */  
    public Date getLastChangeTimestamp() {
        // Returns a copy, because Date is mutable and returning the stored instance would let a
        // caller change it.
        return lastChangeTimestamp != null ? (Date)lastChangeTimestamp.clone() : null;
    }
    
    /**
     * {@inheritDoc}
     */  
    public Date getLastAttemptTimestamp() {
        return lastAttemptTimestamp != null ? (Date)lastAttemptTimestamp.clone() : null;
    }

    private void setUrl(URI url) {
        assert url != null;
        this.url = url;
    }
    
    private void setStatus(Status status) {
        assert status != null;
        this.status = status;
    }
    
    /**
     * Copies the argument, so later changes to the caller's Date do not affect this object.
     */
    private void setLastChangeTimestamp(Date lastChangeTimestamp) {
        assert lastChangeTimestamp != null;
        this.lastChangeTimestamp = (Date)lastChangeTimestamp.clone();
    }
    
    private void setLastAttemptTimestamp(Date lastAttemptTimestamp) {
        assert lastAttemptTimestamp != null;
        this.lastAttemptTimestamp = (Date)lastAttemptTimestamp.clone();
    }    
}
