package com.zendatro.LongConn;

/**
 * Told when the file socket is ready for the file's bytes, and when no token could be had for the long connection.
 */
public interface FileSocketReadyCallback {
	/**
	 * Called on the thread that ran beginFileUpload, after the server has answered ok.
	 */
	void onFileSocketReady();
	void onGetOauthTokenFailed();
}
