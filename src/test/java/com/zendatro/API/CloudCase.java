/*
 * Base class for the Robolectric tests. It starts one CloudStandIn for each test class before its
 * tests and stops it after them. Before each test it makes a fresh CSSApi on the application
 * context, and that CSSApi's routes must check out. The class registers itself as the async
 * callback, so results queue in the order they arrive and nextResult takes them from there.
 */
package com.zendatro.API;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import cloud.CloudStandIn;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's side of each test: the stand-in cloud, a CSSApi after checkHostports, and a queue of async results. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudCase implements HttpAsyncCallBack {
	static final String KEY = "app-key", SECRET = "app-secret", USER = "alice", PASSWORD = "alice-pw";
	static CloudStandIn cloud;
	Context context;
	CSSApi api;
	/**
	 * A thread-safe queue, because callbacks arrive on executor threads.
	 */
	final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = new CloudStandIn(KEY, SECRET, USER, PASSWORD);
	}
	@AfterClass
	public static void stopCloud() throws Exception {
		cloud.stop();
	}
	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		api = new CSSApi(context, KEY, SECRET, USER, PASSWORD);
		// Loads the routes before any call is made.
		assertTrue(CSSApi.checkHostports(context));
		api.registerCallback(this);
	}
	@Override
	public void onGetResult(String op, CSSResult<Integer, ?> result) {
		results.add(new Object[] { op, result });
	}
	/** The next async result: {op, CSSResult}. */
	Object[] nextResult() throws InterruptedException {
		// Waits up to 30 seconds and gives null if no result has arrived by then.
		return results.poll(30, java.util.concurrent.TimeUnit.SECONDS);
	}
}
