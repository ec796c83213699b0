package com.telviro.integrationagent.services;

/**
 * Defines possible states of service runtime environment at run time
 */
public enum RuntimeState
{
	/**
	 * The service operates in the full mode.
	 */
	ACTIVE("ACTIVE", true),
	
	/**
	 * In this mode, the service does not receive new requests 
	 * but may operate on previously received tasks provided on service may continue after suspend call.
	 */
	SUSPENDED("SUSPENDED", true),
	
	/**
	 * The service reverts to this mode in case
	 * of errors occurred on its operation.
	 * It can recover itself automatically. 
	 */
	ERROR("ERROR", false),
	
	/**
	 * When service enters into this mode 
	 * if is unable to perform any operation.
	 * No automatic recovery is possible in this mode.
	 */
	SHUTDOWN("SHUTDOWN", false);
	
	/**
	 * The flag is true only for ACTIVE and SUSPENDED, the two states a service may be initialized
	 * in.
	 */
	private RuntimeState(String state, boolean isValidInitialState) 
	{
		this.state = state;
		this.isValidInitialState = isValidInitialState;
	}
	
	/**
	 * Returns text name of this state.
	 * @return text name of this state
	 */
	@Override
	public String toString() {
		// Returns the text name given to the constructor, which fromString compares against;
		// changing a name changes what fromString accepts.
		return state;
	}
	
	/**
	 * Returns value showing that this state is one of those valid for service initialization.
	 * @return true if valid for initialization or false otherwise
	 */
	public boolean isValidInitialState() {
		return isValidInitialState;
	}
	
	/**
	 * Parses textual representation of the enumeration value and returns its object version.
	 * @param str Textual name of the enumeration value.
	 * @return An enumeration value that matches the input string.
	 * @throws IllegalArgumentException if unable to match any of the enumeration values.  
	 */
	public static RuntimeState fromString(String str) {
		// Matches on the text name first. If nothing matches, valueOf throws
		// IllegalArgumentException, or NullPointerException for a null string.
		for (RuntimeState state : values()) {
			if (state.toString().equals(str))
				return state;
		}
		
		return valueOf(str);
	}
	
	//fields
	private String state;
	/**
	 * The constructor always assigns this, so the false initializer never survives.
	 */
	private boolean isValidInitialState = false;
}
