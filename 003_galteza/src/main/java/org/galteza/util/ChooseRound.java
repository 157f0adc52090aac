/*
 * Bitwise choice for MD5Round: each result bit takes c where b is 1, else d.
 */
package org.galteza.util;

class ChooseRound extends MD5Round
	{

	private final MD5 digest;
	ChooseRound(MD5 digest) 
		{ 
		super(digest);
		this.digest = digest; 	
		}

	int apply(int b, int c, int d)
		{
		return (d ^ (b & (c ^ d)));
		}

	}
