package org.galteza.util;

/**
 * Used by MD5
 * @see MD5
 */
abstract class MD5Round
	{
	private final MD5 digest;
	MD5Round(MD5 digest) 
		{ 
		this.digest = digest; 	
		}

	/**
	 * Each subclass supplies one MD5 auxiliary function of b, c and d.
	 */
	abstract int apply(int b, int c, int d);
	}
