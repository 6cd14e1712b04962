package com.zendatro.JsonObj;

import java.util.List;

/**
 * One route: the hosts and ports of the API, token (sso), file and long-connection (direct_push) services.
 */
public class HostPorts {
	private Service api;
	private Service sso;
	private Service file;
	/**
	 * Field names match the JSON keys, because Gson fills fields by name.
	 */
	private Service direct_push;

	public Service getApi() {
		return api;
	}
	public Service getSso() {
		return sso;
	}
	public Service getFile() {
		return file;
	}
	public Service getDirect_push() {
		return direct_push;
	}

	public static class Service {
		private String host;
		/**
		 * ManageLongConnIp takes only the first of the direct_push ports.
		 */
		private List<Integer> ports;
		private int ttl;

		public String getHost() {
			return host;
		}
		public List<Integer> getPorts() {
			return ports;
		}
		public int getTtl() {
			return ttl;
		}
	}
}
