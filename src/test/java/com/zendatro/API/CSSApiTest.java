/*
 * Each test starts from the CSSApi whose routes setUp has checked. The tests read or rewrite the
 * "HostPorts" and "oauth" SharedPreferences to steer CSSApi and to see what it kept. route builds
 * route strings that point every service at localhost on chosen ports, and getHostFromLocalSrc
 * loads them. Tests that change the routes restore the original in finally, so later tests still
 * reach a working host.
 */
package com.zendatro.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;

public class CSSApiTest extends CloudCase {

	@Test
	public void routesAreKeptAndReusedWithinTheirTtl() throws Exception {
		// setUp's checkHostports has already stored the first route under "0" and its ttl under
		// expireDuration.
		SharedPreferences hosts = context.getSharedPreferences("HostPorts", Context.MODE_PRIVATE);
		String route = hosts.getString("0", null);
		assertTrue(route.contains("direct_push"));
		assertEquals(3600, hosts.getInt("expireDuration", 0));
		assertEquals(200, (int) api.account("info", null, true).getStatus());
		// the kept route with "1" after the sso port
		hosts.edit().putString("0", route.replaceFirst("\"sso\":\\{\"host\":\"localhost\",\"ports\":\\[\\d+", "$01")).commit();
		assertTrue(CSSApi.checkHostports(context));
		// The edited route is still within its ttl, so it is reused and the token host gets the
		// changed port: sso port 40123 becomes localhost:401231.
		assertEquals(CSSApi.getGetTokenHost(), "localhost:" + route.replaceAll(".*\"sso\":\\{[^\\[]*\\[(\\d+).*", "$1") + "1");
		// a route and token server that answers what is not JSON
		HttpsServer notJson = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Serves HTTPS with the default SSL context, because /routes is fetched with https.
		notJson.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		notJson.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Every path answers 200 with a 3-byte body that is not JSON.
				exchange.sendResponseHeaders(200, 3);
				exchange.getResponseBody().write("<a>".getBytes());
				exchange.close();
			}
		});
		notJson.start();
		try {
			CSSApi.getHostFromLocalSrc(route(String.valueOf(notJson.getAddress().getPort())));
			// Routes that are not JSON make getHostsFromRoutes return false.
			assertFalse(CSSApi.getHostsFromRoutes(context));
			CSSApi.clearCache(context);
			// Once the cached token is cleared, the token request gets the non-JSON 200 answer,
			// which comes back as status 500.
			assertEquals(500, (int) api.account("info", null, true).getStatus());
		} finally {
			notJson.stop(0);
			// Puts the original route back for the tests that follow.
			CSSApi.getHostFromLocalSrc(route);
		}
	}

	@Test
	public void controlThenResourceGivesTheValueBack() throws Exception {
		HashMap<String, String> set = new HashMap<String, String>();
		set.put("power", "on & bright");
		// The value contains a space and '&', so it checks that encoding survives the round trip.
		assertEquals("on & bright", new JSONObject(api.control("lamp", "l1", "set", set, true).getResp()).getString("power"));
		CSSResult<Integer, String> state = api.resource("lamp", "l1", "state", null, true);
		assertEquals(200, (int) state.getStatus());
		assertEquals("on & bright", new JSONObject(state.getResp()).getString("power"));
		assertEquals("bind", new JSONObject(api.dev("bind", set, true).getResp()).getString("op"));
		assertEquals(USER, new JSONObject(api.account("info", null, true).getResp()).getString("user"));
	}

	@Test
	public void asyncCallsAnswerThroughTheCallback() throws Exception {
		HashMap<String, String> set = new HashMap<String, String>();
		set.put("level", "7");
		// An async call returns at once, and its result later reaches onGetResult and the queue.
		api.control("lamp", "l2", "set", set, false);
		assertEquals("set", nextResult()[0]);
		api.resource("lamp", "l2", "state", null, false);
		Object[] state = nextResult();
		assertEquals("state", state[0]);
		assertEquals("7", new JSONObject((String) ((CSSResult<?, ?>) state[1]).getResp()).getString("level"));
		api.dev("bind", null, false);
		api.account("info", null, false);
		// dev and account run in parallel, so only their statuses are checked, not which one
		// finished first.
		assertEquals(200, ((CSSResult<?, ?>) nextResult()[1]).getStatus());
		assertEquals(200, ((CSSResult<?, ?>) nextResult()[1]).getStatus());
	}

	@Test
	public void tokenIsKeptRenewedOn401AndCleared() {
		SharedPreferences oauth = context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
		assertEquals(200, (int) api.account("info", null, true).getStatus());
		String token = oauth.getString("token", null);
		assertNotNull(token);
		// forgetTokens makes the kept token stale, so this call must succeed on a renewed token.
		cloud.forgetTokens();
		assertEquals(200, (int) api.account("info", null, true).getStatus());
		assertNotEquals(token, oauth.getString("token", null));
		CSSApi.clearCache(context);
		assertNull(oauth.getString("token", null));
	}

	@Test
	public void refusedCalls() {
		assertEquals(401, (int) new CSSApi(context, KEY, SECRET, USER, "wrong").account("info", null, true).getStatus());
		assertEquals(1011, (int) new CSSApi(context, KEY, SECRET, null, PASSWORD).account("info", null, true).getStatus());
		assertEquals(200, (int) api.account("info", null, true).getStatus());
		// the kept token with a signature of another secret
		assertEquals(400, (int) new CSSApi(context, KEY, "other-secret", USER, PASSWORD).account("info", null, true).getStatus());
		// "bad op" has a space, which the operation pattern in MiscUtil.checkOperation does not
		// allow.
		assertEquals(400, (int) api.resource("lamp", "l1", "bad op", null, true).getStatus());
		assertEquals(400, (int) api.control("lamp", null, "set", null, true).getStatus());
		assertEquals(400, (int) api.dev("", null, true).getStatus());
	}

	@Test
	public void callMovesOnFromADeadHostAndADeadPort() throws Exception {
		// Closing the ServerSocket frees its port, which then serves as one with no listener.
		ServerSocket socket = new ServerSocket(0);
		String dead = String.valueOf(socket.getLocalPort());
		socket.close();
		String live = CSSApi.getGetTokenHost().split(":")[1];
		SharedPreferences hosts = context.getSharedPreferences("HostPorts", Context.MODE_PRIVATE);
		// A copy of the working route under "1" gives a second host to move on to.
		hosts.edit().putString("1", hosts.getString("0", null)).commit();
		try {
			// a first host whose one port is dead: on to the second host
			CSSApi.getHostFromLocalSrc(route(dead));
			assertEquals(200, (int) api.account("info", null, true).getStatus());
			assertEquals("localhost:" + live, CSSApi.getGetTokenHost());
			// on to the host's next port
			CSSApi.getHostFromLocalSrc(route(dead + "," + live));
			assertEquals(200, (int) api.account("info", null, true).getStatus());
			assertEquals("localhost:" + live, CSSApi.getGetTokenHost());
		} finally {
			// past the last port and host: back to the first host's first port
			assertTrue(new CSSApi.SwichedHost("", 1, "-1").invoke().isLoopDone());
		}
	}
	/**
	 * One route in JSON: api, sso and file all at localhost on the given comma-separated ports
	 * with a ttl of 3600, and no direct_push entry.
	 */
	private static String route(String ports) {
		String service = "{\"host\":\"localhost\",\"ports\":[" + ports + "],\"ttl\":3600}";
		return "{\"api\":" + service + ",\"sso\":" + service + ",\"file\":" + service + "}";
	}

	@Test
	public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		// Set before the CSSApi is made, so whatever the crash handler hands on lands in handedOn.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				handedOn[0] = ex;
			}
		});
		new CSSApi(context, KEY, SECRET, USER, PASSWORD);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("boom");
			}
		});
		thread.start();
		// join returns only after the thread has died, and the uncaught handler runs before that.
		thread.join();
		// Removing the default handler keeps later threads from reaching this test's handlers.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals("boom", handedOn[0].getMessage());
		// The trace is appended under "exceptions" in the "oauth" preferences.
		assertTrue(context.getSharedPreferences("oauth", Context.MODE_PRIVATE).getString("exceptions", "").contains("boom"));
	}
}
