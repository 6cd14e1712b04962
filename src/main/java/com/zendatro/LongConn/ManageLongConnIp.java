package com.zendatro.LongConn;

import android.content.Context;

import com.zendatro.JsonObj.HostPorts;

/**
 * Keeps the long connection's (direct_push) host and port from the routes.
 */
public class ManageLongConnIp {
	private static String host;
	private static int port;

	/**
	 * The constructor sets static fields shared by every caller. Only the first port is kept, and
	 * an empty ports list throws IndexOutOfBoundsException.
	 */
	public ManageLongConnIp(HostPorts.Service directPush, Context context) {
		host = directPush.getHost();
		port = directPush.getPorts().get(0);
	}
	public static String getHost() {
		return host;
	}
	public static int getPort() {
		return port;
	}
}
