package com.telviro.integrationagent.authentication;

import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.UnsetEntityException;
import com.telviro.integrationagent.util.StringUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * An authenticator that performs validation against 
 * an IPv4 address.
 */
public class IPv4Authenticator implements Authenticator {
	/** The prefix for representing the mask in a string 
	 * representation */
	private static final String IP_PREFIX = "IP: ";
	
	/** The wildcard for all numbers in a section of a mask */
	private static final String WILDCARD = "*";
	
	// *************************************************
	// Instance Members Region
	// *************************************************
	
	/** The mask */
	private Integer[] mask;
	
	/** The string representation of the mask */
	private String strMask;

	/**
	 * Constructs an <code>IPv4Authenticator</code> 
	 * after performing parsing on the mask.
	 * @param mask	The mask against which IP 
	 * addresses are validated
	 */
	public IPv4Authenticator(String mask) {
		super();
		
		StringUtils.ensureNonEmpty("mask", mask);
		
		// setMask must run first, because the string form is rebuilt from the parsed mask. It is
		// normalised, so "010.1.*.2" is stored as "10.1.*.2".
		setMask(mask);
		setStrMask(getMask());
	}
	
	/*
	 * @see com.telviro.integrationagent.authentication.Authenticator#authenticate
	 */
	public void authenticate(AuthenticatorParams params) throws Exception {	
		if (params == null) 
			throw new NullArgumentException("params");
		
		if (params.getRequestorAddress() == null) 
			throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_NO_REMOTE_ADDR.getLogMessage());
		
		// getByName also accepts host names, which may be resolved through DNS. A literal IPv6
		// address yields a non-IPv4 address and goes to the else branch.
		InetAddress addr = InetAddress.getByName(params.getRequestorAddress());
		if (addr instanceof Inet4Address) {
			byte[] toks = ((Inet4Address) addr).getAddress();
			if (toks.length != getMask().length) 
				throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_WRONG_REMOTE_ADDR.getLogMessage(params.getRequestorAddress()));
			
			for (int i = 0; i < toks.length; i++) {
				// A null entry is a wildcard and matches any octet.
				if (getMask()[i] == null) continue;
				// Both sides are signed bytes. Mask 200 gives byteValue -56, and octet 200 is also
				// held as -56, so the two compare equal.
				if (toks[i] != getMask()[i].byteValue()) 
					throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_WRONG_REMOTE_ADDR.getLogMessage(params.getRequestorAddress()));
			}
		} else {
			// Non-IPv4 addresses are only accepted by a full wildcard mask
			if (!(getStrMask().equals("*.*.*.*")))
				throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_WRONG_REMOTE_ADDR.getLogMessage(params.getRequestorAddress()));
		}		
	}
	
	/*
	 * @see com.telviro.integrationagent.authentication.Authenticator#toString
	 */
	public String toString() {
		return (IP_PREFIX + getStrMask());
	}
	
	/**
	 * Parses and sets the underlying mask.
	 * This method assumes that <code>mask</code> is not null
	 * or blank
	 * @param mask The IPv4 mask 
	 */
	private void setMask(String mask) {
		assert mask != null;
		assert mask.trim().length() > 0;

		// The mask is split on dots after trimming, and exactly four parts are required.
		StringTokenizer st = new StringTokenizer(mask.trim(), ".");
		if (st.countTokens() != 4) 
			throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_NOT_IPV4_MASK.getLogMessage(mask));
			
		this.mask = new Integer[4];
		for (int i = 0; i < this.mask.length; i++) {
			String tok = st.nextToken();
			if (!tok.equals(WILDCARD)) {
				// A non-numeric part throws NumberFormatException, which is an
				// IllegalArgumentException, so a bad mask fails at construction. Numeric parts
				// must also lie in 0 to 255.
				this.mask[i] = Integer.valueOf(tok);
				if (this.mask[i] < 0 || this.mask[i] > 255) 
					throw new IllegalArgumentException(LogMessages.AUTHENTICATOR_NOT_IPV4_MASK.getLogMessage(mask));
			} else {
				this.mask[i] = null;
			}
		}
	}
	
	/**
	 * Returns the underlying IP address mask.
	 * This method will never return null.
	 * @return the underlying IP address mask.
	 */
	private Integer[] getMask() {
		if (mask == null) throw new UnsetEntityException("mask");
		return mask;	
	}
	
	/**
	 * Sets the string representation of the 
	 * underlying mask.
	 * This method assumes that <code>mask</code> 
	 * is not null
	 * @param mask The mask 
	 */
	private void setStrMask(Integer[] mask) {
		assert mask != null;
		
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < mask.length; i++) {
			if (mask[i] != null) {
				buf.append(mask[i]);
			} else {
				buf.append(WILDCARD);
			}
			buf.append(".");
		}
		// Drops the trailing dot. There are always four entries, so the buffer is never empty
		// here.
		buf.setLength(buf.length() - 1);
		
		strMask = buf.toString();
	}
	
	/**
	 * Returns the string representation of the 
	 * underlying mask.  This method may return null.
	 * @return The string representation of the 
	 * underlying mask.
	 */
	private String getStrMask() {
		return strMask;	
	}
	
}
