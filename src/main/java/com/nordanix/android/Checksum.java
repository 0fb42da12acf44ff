/*
 * Two parallel constant tables pair each expected file size with a checksum value.
 */
package com.nordanix.android;

public class Checksum 
{
	public static final long[] RESOURCE_FILE_SIZE = 
	{ 
		118763734, 
		71983566, 
	};
	public static final long[] RESOURCE_FILE_CHECKSUM = 
	{ 
		496443196547L, 
		300440910696L, 
	};
}
