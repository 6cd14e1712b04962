package com.zendatro.requestParam;

/** Whether a file is shared or private to its user. */
public enum FileEnum {
	/**
	 * The tests upload and download once for each value, so a new value is covered too.
	 */
	SHAREDFILE, PRIVATEFILE
}
