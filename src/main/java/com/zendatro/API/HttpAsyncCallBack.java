package com.zendatro.API;

/**
 * Receives the result of an asynchronous call under its operation.
 */
public interface HttpAsyncCallBack {
	/**
	 * op names the operation the result belongs to, so one callback can serve several calls.
	 */
	void onGetResult(String op, CSSResult<Integer, ?> result);
}
