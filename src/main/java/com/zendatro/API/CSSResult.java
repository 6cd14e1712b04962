package com.zendatro.API;

/**
 * The result of a call: its status and its response.
 */
public class CSSResult<S, R> {
	private S status;
	private R resp;

	/**
	 * Status and response are set together. Before set, both are null.
	 */
	public void set(S status, R resp) {
		this.status = status;
		this.resp = resp;
	}
	public S getStatus() {
		return status;
	}
	public R getResp() {
		return resp;
	}
}
