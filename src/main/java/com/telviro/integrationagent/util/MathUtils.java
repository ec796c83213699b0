package com.telviro.integrationagent.util;

import java.util.Random;

public class MathUtils
{
	/**
	 * One Random is shared by all callers; java.util.Random is thread-safe.
	 */
	private static Random random = new Random();

	/**
	 * Returns a random integer that's between min and max (inclusive).
	 * 
	 * @param min - the min allowed value inclusive.
	 * @param max - the max allowed value inclusive.
	 * 
	 * @return A random number that's between min and max.
	 * 
	 * @throws IllegalArgumentException min < 0 or min > max
	 */
	public static int getRandomInt( int min, int max ) {
		if( min < 0 )
		{
			throw new IllegalArgumentException("min");
		}
		
		if( max < min ) {
			throw new IllegalArgumentException("max");
		}
		
		// nextInt(n) yields 0 to n-1, so min 3 and max 5 gives nextInt(3) plus 3, which is 3 to 5.
		return min + getRandom().nextInt( max - min +1);
	}
	
	private static Random getRandom() {
		return random;
	}
}
