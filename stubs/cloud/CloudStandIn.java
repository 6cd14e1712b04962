package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zendatro.oauth.MiscUtil;
import com.zendatro.oauth.OAuthUtil;
import com.zendatro.oauth.RsyncUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the device cloud, which is not rebuilt. On this machine only, with all state in memory, it serves the
 * SDK's HTTPS API (with the JVM's default key store, set in pom.xml) on the port of the setting CSS_GEN_TK_HOST and
 * the long connection on a port of its own, for one user and one app key. It answers the API paths with 200, 400, 401
 * or 500 only.
 */
public class CloudStandIn implements HttpHandler, Runnable {
	private final String apiKey;
	private final String apiSecret;
	private final String user;
	private final String password;
	private final HttpsServer http;
	private final ServerSocket longConn;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, ArrayList<String>> fileTokens = new ConcurrentHashMap<String, ArrayList<String>>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, HashMap<String, String>> devices = new HashMap<String, HashMap<String, String>>();
	private final Map<String, byte[]> repos = new HashMap<String, byte[]>();
	private final Map<String, String> syncTokens = new HashMap<String, String>();

	private static class Refusal extends Exception {
		final int status;

		Refusal(int status) {
			this.status = status;
		}
	}

	public CloudStandIn(String apiKey, String apiSecret, String user, String password) throws Exception {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.user = user;
		this.password = password;
		String host = System.getenv("CSS_GEN_TK_HOST");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(host.substring(host.lastIndexOf(':') + 1))), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		http.createContext("/", this);
		http.start();
		longConn = new ServerSocket(0, 50, loopback);
		new Thread(this).start();
	}
	public void stop() throws IOException {
		http.stop(0);
		longConn.close();
	}
	/** Forgets the access tokens it issued, as when they expire. */
	public void forgetTokens() {
		tokens.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer = new byte[0];
		try {
			answer = answer(exchange);
		} catch (Refusal refusal) {
			status = refusal.status;
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private byte[] answer(HttpExchange exchange) throws Exception {
		String verb = exchange.getRequestMethod();
		String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		String[] path = exchange.getRequestURI().getPath().split("/");
		byte[] body = exchange.getRequestBody().readAllBytes();
		HashMap<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		if (path.length < 2) {
			throw new Refusal(400);
		} else if (path[1].equals("routes")) {
			String service = "{\"host\":\"localhost\",\"ports\":[%d],\"ttl\":3600}";
			String http = String.format(service, exchange.getLocalAddress().getPort());
			return String.format("[{\"api\":%s,\"sso\":%s,\"file\":%s,\"direct_push\":%s}]", http, http, http,
					String.format(service, longConn.getLocalPort())).getBytes(StandardCharsets.UTF_8);
		} else if (path[1].equals("up")) {
			checkFileToken(params);
			return json("r", store(body));
		} else if (path[1].equals("down")) {
			checkFileToken(params);
			if (!files.containsKey(params.get("r"))) {
				throw new Refusal(400);
			}
			return files.get(params.get("r"));
		} else if (path[1].equals("down_multi")) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (String receipt : checkFileToken(params)) {
				new DataOutputStream(all).writeInt(files.get(receipt).length);
				all.write(files.get(receipt));
			}
			return all.toByteArray();
		}
		if (verb.equals("POST")) {
			params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
		}
		String sign = params.remove("_sign");
		if (path[1].equals("gen_tk")) {
			if (!user.equals(params.get("username")) || !password.equals(params.get("password"))) {
				throw new Refusal(401);
			}
			checkSign(url, params, verb, sign);
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return json("tk", token);
		}
		if (!tokens.contains(String.valueOf(params.remove("_tk")))) {
			throw new Refusal(401);
		}
		checkSign(url, params, verb, sign);
		String op = path[path.length - 1];
		if (path.length == 3 && (path[1].equals("dev") && verb.equals("POST") || path[1].equals("account") && verb.equals("GET"))) {
			return json("user", user, "op", op, "params", new JSONObject(params));
		} else if (path.length != 5) {
			throw new Refusal(400);
		}
		String device = path[2] + "/" + path[3];
		if (!devices.containsKey(device)) {
			devices.put(device, new HashMap<String, String>());
		}
		if (path[1].equals("res") && verb.equals("GET")) {
			if (op.equals("file_tk") || op.equals("filetk_multi")) {
				return fileToken(op.equals("file_tk") ? params.get("r") : params.get("params"));
			}
		} else if (path[1].equals("ctrl") && verb.equals("POST")) {
			byte[] synced = sync(op, device, params);
			if (synced != null) {
				return synced;
			}
			devices.get(device).putAll(params);
		} else {
			throw new Refusal(400);
		}
		return new JSONObject(devices.get(device)).toString().getBytes(StandardCharsets.UTF_8);
	}

	// The sync operations on the device's copy of the repo; null for any other operation.
	private byte[] sync(String op, String device, HashMap<String, String> params) throws Exception {
		String repo = params.get("repo");
		String repoKey = device + "/" + repo;
		byte[] copy = repos.containsKey(repoKey) ? repos.get(repoKey) : new byte[0];
		if (op.equals("syncto_req")) {
			JSONObject sums = new JSONObject(RsyncUtils.gen_hashmap(repo, copy, copy.length / 3, Integer.parseInt(params.get("share"))));
			String token = UUID.randomUUID().toString();
			syncTokens.put(token, repoKey);
			return sums.put("tk", token).toString().getBytes(StandardCharsets.UTF_8);
		} else if (op.equals("syncto_done")) {
			if (!repoKey.equals(syncTokens.remove(params.get("token")))) {
				throw new Refusal(400);
			}
			repos.put(repoKey, RsyncUtils.generateNewFile(copy, MiscUtil.decodeBase64(params.get("fs")), copy.length / 3));
			return json("ts", System.currentTimeMillis() / 1000);
		} else if (op.equals("syncfrom_req")) {
			return json("repo", repo, "fs", MiscUtil.encodeBase64(RsyncUtils.produce_asm(copy, params)));
		}
		return null;
	}

	private void checkSign(String url, HashMap<String, String> params, String verb, String sign) throws Refusal {
		if (!OAuthUtil.getSignature(url, params, verb, apiKey, apiSecret).equals(sign)) {
			throw new Refusal(400);
		}
	}
	// A file token bound to the receipts of the files it may fetch: "r", or "fn,share,m,r|..." for several.
	private byte[] fileToken(String receipts) throws JSONException {
		ArrayList<String> bound = new ArrayList<String>();
		for (String file : receipts == null ? new String[0] : receipts.split("\\|")) {
			bound.add(file.substring(file.lastIndexOf(',') + 1));
		}
		String token = UUID.randomUUID().toString();
		fileTokens.put(token, bound);
		return json("tk", token, "by", user);
	}
	private ArrayList<String> checkFileToken(HashMap<String, String> params) throws Refusal {
		if (!fileTokens.containsKey(String.valueOf(params.get("tk"))) || params.containsKey("by") && !user.equals(params.get("by"))) {
			throw new Refusal(401);
		}
		return fileTokens.get(params.get("tk"));
	}
	// Keeps the file under its receipt, the MD5 hex of its bytes.
	private String store(byte[] data) throws Exception {
		String receipt = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		files.put(receipt, data);
		return receipt;
	}

	/** The long connection: a line "cmd <token>" or "file <token> <name>", answered "ok" or "401". */
	@Override
	public void run() {
		while (!longConn.isClosed()) {
			try {
				final Socket socket = longConn.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}
	@SuppressWarnings("deprecation")
	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String[] request = String.valueOf(in.readLine()).split(" ");
			if (request.length < 2 || !tokens.contains(request[1])) {
				out.write("401\n".getBytes(StandardCharsets.UTF_8));
			} else {
				out.write("ok\n".getBytes(StandardCharsets.UTF_8));
				byte[] data = in.readAllBytes();
				if (request[0].equals("file")) {
					out.write((store(data) + "\n").getBytes(StandardCharsets.UTF_8));
				}
			}
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static HashMap<String, String> parse(String query) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
	private static byte[] json(Object... pairs) throws JSONException {
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			json.put((String) pairs[i], pairs[i + 1]);
		}
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}
}
