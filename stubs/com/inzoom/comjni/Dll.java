// Stand-in for the commercial Windows Java-COM bridge, which can't be had. Its licence check always refuses.
package com.inzoom.comjni;

public class Dll
{
	/**
	 * The bridge's licence check: this stand-in holds no licence and always
	 * refuses.
	 */
	public static void runRoyaltyFree(long key)
	{
		throw new UnsupportedOperationException("The Java-COM bridge is not licensed in this installation.");
	}

	public static void useApartmentThreadingModel()
	{
		throw new UnsupportedOperationException("The Java-COM bridge is not available in this installation.");
	}
}
