/*
 * Lazily creates one shared instance whose cached thread pool runs each submitted Runnable on a
 * reused or new background thread.
 */
package com.zendatro.API;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the asynchronous calls on background threads.
 */
public class HttpAsyncManager {
	private static HttpAsyncManager instance;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * synchronized, so threads making the first call at the same time still get a single instance.
	 */
	public static synchronized HttpAsyncManager getInstance() {
		if (instance == null) {
			instance = new HttpAsyncManager();
		}
		return instance;
	}
	public void executeAsyncAction(Runnable runnable) {
		executor.execute(runnable);
	}
}
