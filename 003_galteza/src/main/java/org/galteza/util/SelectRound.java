/*
 * Bitwise choice for MD5Round: each result bit takes b where d is 1, else c.
 */
package org.galteza.util;

class SelectRound extends MD5Round
	{

	private final MD5 digest;
	SelectRound(MD5 digest) 
		{ 
		super(digest);
		this.digest = digest; 	
		}

	int apply(int b, int c, int d)
		{
		return (c ^ (d & (b ^ c)));
		}

	}
