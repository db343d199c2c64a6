package com.fensaria.muse;

/**
 * Simple Result
 */
public enum SimpleResult 
{
	/** success */	success, 
	/** error */	error
}
