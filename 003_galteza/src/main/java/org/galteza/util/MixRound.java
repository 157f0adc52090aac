/*
 * Bitwise MD5Round function computing c XOR (b OR NOT d) across all 32 bits.
 */
package org.galteza.util;

class MixRound extends MD5Round
	{
	private final MD5 digest;
	MixRound(MD5 digest) 
		{ 
		super(digest);
		this.digest = digest; 	
		}
		
	int apply(int b, int c, int d)
		{
		return (c ^ (b | ~d));
		}
	}
