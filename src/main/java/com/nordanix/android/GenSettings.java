/*
 * Holds build switches, each set to false, and resource tables, each left null, as static final
 * fields; the boolean ones are compile-time constants.
 */
package com.nordanix.android;

public class GenSettings 
{
	public static final boolean PREMIUM_BUILD 	= false;
	public static final boolean ADS_ENABLED 	= false;
	public static final boolean PUSH_ENABLED 	= false;
	public static final boolean DEBUG			= false;
	public static final String[] LIBRARY_ARRAY				= null;
	public static final long[] CHECKSUM_ARRAY				= null;
	public static final long[] FILE_LENGTH_ARRAY			= null;
	public static final String[] SPECIAL_RES_FILENAME_ARRAY	= null;
	public static final int[] SPECIAL_RES_FILESIZE_ARRAY	= null;
}
