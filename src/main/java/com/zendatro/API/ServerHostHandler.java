/*
 * Resolves the token host's name to its IP addresses, then asks those addresses in turn for
 * /routes over HTTPS on the token host's port. The list that getIpAddressFromServer returns is
 * what getHostPort takes as input. getHostPort parses the first 200 answer, a JSON array, into
 * HostPorts with Gson.
 */
package com.zendatro.API;

import com.google.gson.Gson;
import com.zendatro.JsonObj.HostPorts;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Finds the routes: the addresses of the token host, and the HostPorts that the first of them to answer serves at /routes.
 */
public class ServerHostHandler {

	public static ArrayList<String> getIpAddressFromServer() throws UnknownHostException {
		String host = CSSApi.getGetTokenHost();
		ArrayList<String> ips = new ArrayList<String>();
		// The token host is "name:port", and only the part before the last ':' is resolved:
		// "localhost:8443" resolves "localhost".
		for (InetAddress address : InetAddress.getAllByName(host.substring(0, host.lastIndexOf(':')))) {
			ips.add(address.getHostAddress());
		}
		return ips;
	}
	public static ArrayList<HostPorts> getHostPort(ArrayList<String> ips) throws JSONException {
		String host = CSSApi.getGetTokenHost();
		// The port is the text after the last ':', so "localhost:8443" gives "8443".
		String port = host.substring(host.lastIndexOf(':') + 1);
		ArrayList<HostPorts> hostPorts = new ArrayList<HostPorts>();
		Gson gson = new Gson();
		for (String ip : ips) {
			// IPv6 literals contain ':' and must be bracketed in a URL, so ::1 becomes [::1].
			String address = ip.contains(":") ? "[" + ip + "]" : ip;
			String[] resp = CSSHttpUtil.httpGet("https://" + address + ":" + port + "/routes", null, null);
			if (resp[0].equals("200")) {
				// A body that is not a JSON array throws JSONException out of this method.
				JSONArray routes = new JSONArray(resp[1]);
				for (int i = 0; i < routes.length(); i++) {
					hostPorts.add(gson.fromJson(routes.getJSONObject(i).toString(), HostPorts.class));
				}
				// Stops at the first address that answers 200; if no address does, the returned
				// list is empty.
				break;
			}
		}
		return hostPorts;
	}
}
