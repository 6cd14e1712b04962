/*
 * Drives CSSApi as an app would against a local CloudStandIn. It prints the routes, sets and reads
 * device state, reads account info, uploads a file and downloads it by its receipt, syncs a repo
 * both ways, then stops the server.
 */
package example;

import android.content.Context;

import cloud.CloudStandIn;

import com.zendatro.API.CSSApi;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's use of CSSApi, against the stand-in cloud: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// The server listens from its constructor on. Its credentials equal those given to CSSApi
		// because it refuses token requests for any other user or password with 401.
		CloudStandIn cloud = new CloudStandIn("app-key", "app-secret", "alice", "alice-pw");
		Context context = RuntimeEnvironment.getApplication();
		CSSApi api = new CSSApi(context, "app-key", "app-secret", "alice", "alice-pw");
		System.out.println("\nroutes: " + CSSApi.checkHostports(context));
		HashMap<String, String> power = new HashMap<String, String>();
		power.put("power", "on");
		System.out.println("control: " + api.control("lamp", "l1", "set", power, true).getResp());
		System.out.println("resource: " + api.resource("lamp", "l1", "state", null, true).getResp());
		System.out.println("account: " + api.account("info", null, true).getResp());
		String[] up = api.uploadFile("lamp", "l1", "hello.txt", "0", "hello".getBytes());
		// up[1] is parsed as JSON, and its "r" key gives the receipt that downloadFile needs.
		String receipt = new JSONObject(up[1]).getString("r");
		System.out.println("upload: " + up[1] + ", download: " + new String(api.downloadFile("lamp", "l1", receipt, "hello.txt", "0")));
		System.out.println("syncTo: " + api.syncToServer("lamp", "l1", "notes", "notes", "version 1".getBytes(), 0, true).getResp());
		System.out.println("syncFrom: " + new String(api.syncFromServer("lamp", "l1", "notes", null, 0, true).getResp()));
		// stop closes the HTTPS server and the long-connection socket, which also ends the thread
		// accepting on that socket.
		cloud.stop();
	}
}
