/*
 * Holds the arguments of one sync call, set through Builder. When run, it calls the matching
 * synchronous CSSApi sync method for its op and passes the result to the callback.
 */
package com.zendatro.API;

/**
 * Runs syncToServer ("syncTo") or syncFromServer ("syncFrom") synchronously and hands the result to the callback under op.
 */
public class RunSyncMethodRunnable implements Runnable {
	private final CSSApi cssApi;
	private final HttpAsyncCallBack callBack;
	private final String op;
	private String deviceType;
	private String deviceId;
	private String fileId;
	private String alias;
	private byte[] rawFile;
	/**
	 * Stays 0 unless the builder sets it.
	 */
	private int share;

	private RunSyncMethodRunnable(CSSApi cssApi, HttpAsyncCallBack callBack, String op) {
		this.cssApi = cssApi;
		this.callBack = callBack;
		this.op = op;
	}

	@Override
	public void run() {
		CSSResult<Integer, ?> result;
		// Any op other than "syncTo" takes the syncFromServer branch, which gets no alias.
		if (op.equals("syncTo")) {
			result = cssApi.syncToServer(deviceType, deviceId, fileId, alias, rawFile, share, true);
		} else {
			result = cssApi.syncFromServer(deviceType, deviceId, fileId, rawFile, share, true);
		}
		// The callback runs on whichever thread runs this runnable, such as an executor thread.
		callBack.onGetResult(op, result);
	}

	/**
	 * The builder writes straight into the one runnable made in its constructor, so build returns
	 * that same object every time, and setters called after build still change it.
	 */
	public static class Builder {
		private final RunSyncMethodRunnable runnable;

		public Builder(CSSApi cssApi, HttpAsyncCallBack callBack, String op) {
			runnable = new RunSyncMethodRunnable(cssApi, callBack, op);
		}
		public Builder deviceType(String deviceType) {
			runnable.deviceType = deviceType;
			return this;
		}
		public Builder deviceId(String deviceId) {
			runnable.deviceId = deviceId;
			return this;
		}
		public Builder fileId(String fileId) {
			runnable.fileId = fileId;
			return this;
		}
		public Builder alias(String alias) {
			runnable.alias = alias;
			return this;
		}
		public Builder rawFile(byte[] rawFile) {
			runnable.rawFile = rawFile;
			return this;
		}
		public Builder share(int share) {
			runnable.share = share;
			return this;
		}
		public RunSyncMethodRunnable build() {
			return runnable;
		}
	}
}
