/*
 * Bitwise MD5Round function: a result bit is 1 when an odd number of b, c, d bits are 1.
 */
package org.galteza.util;

class ParityRound extends MD5Round
	{
	private final MD5 digest;
	ParityRound(MD5 digest) 
		{ 
		super(digest);
		this.digest = digest; 	
		}

	int apply(int b, int c, int d)
		{
		return (b ^ c ^ d);
		}
	}
