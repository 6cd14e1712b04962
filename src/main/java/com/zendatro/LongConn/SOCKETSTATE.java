/*
 * Whether the command socket can be used: CLOSED when it was never opened or has been closed.
 */
package com.zendatro.LongConn;

public enum SOCKETSTATE {
	OPEN, CLOSED
}
