/*
 * Wraps a cloud platform's HTTPS API. Each public call builds a URL from the current host, signs
 * its parameters with a token, and sends it through CSSHttpUtil, either on the caller's thread or
 * through HttpAsyncManager with the result passed to the registered HttpAsyncCallBack. runEngine
 * is the shared request loop: it gets a token, retries on 401, and asks SwichedHost whether a
 * status means moving to the next port or host from the route list stored in the "HostPorts"
 * preferences, then rewrites the URL and tries again. Host names, route indices and the preference
 * handles are static, so every instance shares them. File sync, file tokens and long-connection
 * upload are built on the same loop.
 */
package com.zendatro.API;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.zendatro.JsonObj.HostPorts;
import com.zendatro.LongConn.CmdTransmitService;
import com.zendatro.LongConn.FileSocketReadyCallback;
import com.zendatro.LongConn.ManageLongConnIp;
import com.zendatro.LongConn.SOCKETSTATE;
import com.zendatro.oauth.MiscUtil;
import com.zendatro.oauth.OAuthUtil;
import com.zendatro.oauth.RsyncUtils;
import com.zendatro.oauth.TokenIssuer;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;
import com.zendatro.requestParam.UploadParam;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides basic RESTful API communication with the cloud platform.
 */
@SuppressLint("UseSparseArrays") public class CSSApi {

	static {
		// The native library must be loaded before the native host getters below are called, so it
		// comes first in the static block.
		System.loadLibrary("csssdk_general");
		HOST = getHost();
		DOWNHOST = getDownloadHost();
		GET_TOKEN_HOST = getGenTkHost();
		// Builds GEN_TK from the token host that was just read.
		initAddress();
	}
	/**
	 * Holds "host" or "host:port". setHosts replaces it once routes are loaded, and the resource,
	 * control, dev and account URLs are all formatted from it.
	 */
	private static String HOST;
	private static native String getHost();

	private static String DOWNHOST;
	private static native String getDownloadHost();

	private static String GET_TOKEN_HOST;
	private static native String getGenTkHost();

	private static String AUTHORIZE_URL;
	private static String GEN_TK;
	private static String ACCESS_TOKEN_ENDPOINT;
	private static String LOGIN_URL;

	/**
	 * GEN_TK is a derived copy of GET_TOKEN_HOST, so this must run again whenever that host
	 * changes; setHosts does so.
	 */
	private static void initAddress() {
		GEN_TK = "https://" + GET_TOKEN_HOST + "/gen_tk";
	}

	// REST API
	private static final String resUrl = "https://%s/res/%s/%s/%s";
	private static final String ctrlUrl = "https://%s/ctrl/%s/%s/%s";
	private static final String upUrl = "https://%s/up";
	private static final String downUrl = "https://%s/down";
	private static final String downMultiUrl = "https://%s/down_multi";
	// shared preference names
	private static final String OAUTH_SP_TITLE = "oauth";
	/**
	 * The HostPorts preference file holds each route entry as JSON under the keys "0", "1", ...
	 * plus "expireDuration".
	 */
	private static final String HOST_SP_TITLE = "HostPorts";

	/**
	 * checkHostports compares this with expireDuration to decide whether the routes must be
	 * fetched again.
	 */
	private static long lastReqTimeSec = 0; // time of the last successful route request, in seconds.
	/**
	 * Route entries from the last fetch; hostIndex selects the active one.
	 */
	private static ArrayList<HostPorts> hostPort;
	private static int expireDuration; // unit is second.
	/**
	 * Number of API ports on the current host. SwichedHost moves to the next host when portsIndex
	 * reaches it.
	 */
	private static int portSize; // the size of the ports.

	private HttpAsyncCallBack asyncInterface;
	/**
	 * Static, so each constructor replaces it for all instances.
	 */
	protected static SharedPreferences mSharedPreferences;
	private String apiKey;
	private String apiSecret;
	private String username;
	private String password;
	/**
	 * Set true by the constructor, so runEngine runs only when both username and password are
	 * non-null.
	 */
	private boolean needUserName;
	/**
	 * hostIndex is the position of the active entry in the stored route list, and portsIndex is
	 * the port used inside its port lists. setWhichHost persists both.
	 */
	private static int hostIndex = 0;
	private static int portsIndex = 0;
	private static SharedPreferences sharedPrefHost;
	/**
	 * The entry setHosts last took its hosts from; it stays null until routes are fetched or
	 * restored.
	 */
	private static HostPorts currentHostPorts;
	private FileSocketReadyCallback fileSocketReadyCallback;
	private CmdTransmitService cmdTransmitService;
	private Context context;

	public CSSApi(Context context, String apiKey, String apiSecret, String username, String password) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.username = username;
		this.password = password;
		needUserName = true;
		this.context = context;
		// Must run before any request, because getHostNumber and setWhichHost read the static
		// preferences opened here.
		initCrashHandler(context);
	}

	private void initCrashHandler(Context context) {
		mSharedPreferences = context.getSharedPreferences(OAUTH_SP_TITLE, Context.MODE_PRIVATE);
		sharedPrefHost = context.getApplicationContext().getSharedPreferences(HOST_SP_TITLE, Context.MODE_PRIVATE);
		CSSCrashHandler.getInstance().init(context.getApplicationContext(), mSharedPreferences);
	}
	private int getHostNumber() {
		// Returns 1 when nothing has been stored yet.
		return mSharedPreferences.getInt("whichHost", 1);
	}
	/**
	 * Returns {status, body}. Each pass gets a token, strips stale signing keys, checks the token
	 * status, may switch host, signs, sends, then checks the response status the same way. Every
	 * continue restarts at token retrieval.
	 */
	private String[] runEngine(String verb, String path, HashMap<String, String> dict) {
		int retryCount = 0;
		int maxRetry = 3;
		// Read once, so every SwichedHost created in this call persists the same value.
		final int hostNumber = getHostNumber();
		while (!needUserName || (username != null && password != null)) {
			// A retryCount above zero passes true as the first argument of TokenIssuer.getToken.
			String[] resp_tk = getToken(retryCount);

			// A previous pass may have added _sign and _tk to dict. Removing them makes the next
			// signature cover only the caller's parameters.
			removeSignTk(dict);
			// A token status of 401 is retried: counts 1 and 2 continue, and the third 401 is
			// returned to the caller.
			if (resp_tk[0].equals("401")) {
				retryCount++;
				if (retryCount < maxRetry) {
					continue;
				} else {
					return resp_tk;
				}
			}
			// While a long-connection callback is registered, every request recreates the
			// CmdTransmitService instance with the fresh token.
			if (fileSocketReadyCallback != null) {
				CmdTransmitService.nullCmdTransmitService();
				CmdTransmitService.newInstance(resp_tk[1], fileSocketReadyCallback);
			}
			System.out.print("token:----" + resp_tk[0]);
			// Statuses 200, 400 and 500 keep the current host; any other status moves to the next
			// port or host.
			SwichedHost swichedHost = new SwichedHost(path, hostNumber, resp_tk[0]).invoke();
			if (swichedHost.isLoopDone()) {
				return resp_tk;
			}
			// The path now points at the new host. retryCount is not reset, so earlier 401 retries
			// still count.
			if (swichedHost.isSwiching()) {
				path = swichedHost.getPath();
				continue;
			}
			// A token status of 400 or 500 passes the host check but ends the request here.
			if (!resp_tk[0].equals("200")) {
				return resp_tk;
			}
			dict = packSignature(verb, path, dict, resp_tk);
			String[] resp = null;
			if (verb.equals("GET")) {
				resp = CSSHttpUtil.httpGet(path, dict, null);
			} else {
				resp = CSSHttpUtil.httpPost(path, dict, null);
			}
			Log.e("CSSAPi  ", resp[0] + " ");
			// An API 401 is retried while retryCount is below 3. On the third it falls through and
			// is handled like any other non-200/400/500 status.
			if (resp[0].equals("401")) {
				retryCount++;
				if (retryCount < maxRetry) {
					continue;
				}
			}
			SwichedHost swichedHost2 = new SwichedHost(path, hostNumber, resp[0]).invoke();
			if (swichedHost2.isLoopDone()) {
				return resp;
			}
			if (swichedHost2.isSwiching()) {
				path = swichedHost2.getPath();
				continue;
			}
			return resp;
		}
		// Reached only when the loop condition fails at the start, because username and password
		// do not change inside the loop.
		return new String[] { "1011", "username or password cannot be NULL" };
	}

	/**
	 * runEngine and initLongConnection both read this field.
	 */
	public void registerLongConnectionCallback(FileSocketReadyCallback fileSocketReadyCallback) {
		this.fileSocketReadyCallback = fileSocketReadyCallback;
	}
	public void unregisterLongConnectionCallback() {
		fileSocketReadyCallback = null;
	}
	/**
	 * Example: initLongConnection(0) gets a 401 token and calls itself with 1. If that returns
	 * 500, the callback's onGetOauthTokenFailed fires and the result is false. Only a retryCount
	 * of 0 retries.
	 */
	public boolean initLongConnection(int retryCount) {
		String[] resp_tk = getToken(retryCount);
		if ("200".equals(resp_tk[0])) {
			cmdTransmitService = CmdTransmitService.newInstance(resp_tk[1], fileSocketReadyCallback);
			return cmdTransmitService.initializeCmdLongConn();
		} else if (retryCount == 0 && "401".equals(resp_tk[0])) {
			return initLongConnection(1);
		}
		if (fileSocketReadyCallback != null) {
			fileSocketReadyCallback.onGetOauthTokenFailed();
		}
		return false;
	}

	/**
	 * cmdTransmitService is assigned only by initLongConnection, so this and the other socket
	 * methods depend on that call having reached token success.
	 */
	public void closeLongConnection() {
		cmdTransmitService.closeSocket();
	}
	public void closeCmdSocket() {
		cmdTransmitService.closeCommandSocket();
	}
	public void closeFileSocket() {
		cmdTransmitService.closeFileSocket();
	}

	/**
	 * Reports the state of the command socket only, not the file socket.
	 */
	public SOCKETSTATE isSocketClosed() {
		return cmdTransmitService.isCmdSocketClosed();
	}
	/**
	 * Initialize the upload communication. Please go to the UploadParam class for detailed instructions.
	 * 
	 * @param  uploadParam 
	 *     please go to the UploadParam class for detailed instructions
	 */
	public void beginFileUpload(UploadParam uploadParam) {
		cmdTransmitService.beginFileUpload(uploadParam);
	}
	/**
	 * Upload a part of the file data.
	 * 
	 * @param filePart
	 *     byte type data
	 */
	public void writeFile(byte[] filePart) {
		cmdTransmitService.fileUpload(filePart);
	}
	/**
	 * Finish the file upload.
	 */
	public void endFileUpload() {
		cmdTransmitService.endFileUpload();
	}
	/**
	 * Creates a new TokenIssuer on each call, backed by the shared oauth preferences, and passes
	 * it the endpoint fields.
	 */
	private String[] getToken(int count) {
		return new TokenIssuer(apiKey, apiSecret, username, password, mSharedPreferences).getToken(
				count > 0, GEN_TK, AUTHORIZE_URL, ACCESS_TOKEN_ENDPOINT, LOGIN_URL);
	}
	/**
	 * A null dict is left as it is; packSignature creates a new map later.
	 */
	private void removeSignTk(HashMap<String, String> dict) {
		if (dict != null) {
			if (dict.containsKey("_sign"))
				dict.remove("_sign");
			if (dict.containsKey("_tk"))
				dict.remove("_tk");
		}
	}
	/**
	 * The signature is computed before _sign and _tk are added, so neither is part of the signed
	 * data. When dict is null, a new map is returned, and runEngine uses it from then on.
	 */
	private HashMap<String, String> packSignature(String verb, String path, HashMap<String, String> dict, String[] resp_tk) {
		String sign = OAuthUtil.getSignature(path, dict, verb, apiKey, apiSecret);
		if (dict != null) {
			dict.put("_sign", sign);
			dict.put("_tk", resp_tk[1]);
		} else {
			dict = new HashMap<String, String>();
			dict.put("_sign", sign);
			dict.put("_tk", resp_tk[1]);
		}
		return dict;
	}
	/**
	 * Without a registered callback, the request is dropped after a printed stack trace and no
	 * result is ever delivered.
	 */
	private void runAsync(String op, String verb, String path, HashMap<String, String> queryParam) {
		if (null == asyncInterface) {
			try {
				throw new Exception("HttpAsyncCallBack is not registered");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		// The runnable runs on HttpAsyncManager's executor. Its result goes to
		// asyncInterface.onGetResult, tagged with op.
		HttpAsyncManager httpAsyncManager = HttpAsyncManager.getInstance();
		HttpAsyncRunnable asyncRunnable = new HttpAsyncRunnable();
		asyncRunnable.setParams(op, verb, path, queryParam);
		httpAsyncManager.executeAsyncAction(asyncRunnable);
	}
	/**
	 * Register listener <br/>
	 * <b>Note: a valid HttpAsyncCallBack is prerequisite for any asynchronous
	 * request</b>
	 * 
	 * @param asyncinter
	 */
	public void registerCallback(HttpAsyncCallBack asyncinter) {
		this.asyncInterface = asyncinter;

	}

	/**
	 * Carries one request's arguments to a worker thread. setParams must be called before run.
	 */
	private class HttpAsyncRunnable implements Runnable {
		String op, verb, path;
		HashMap<String, String> queryParam;
		public void setParams(String op, String verb, String path, HashMap<String, String> queryParam) {
			this.op = op;
			this.verb = verb;
			this.path = path;
			this.queryParam = queryParam;
		}

		@Override
		public void run() {
			// Same retry and host-switch loop as a synchronous call.
			String[] response = runEngine(verb, path, queryParam);
			CSSResult<Integer, String> cssResult = new CSSResult<Integer, String>();

			Log.e("async Result", response[0] + " ");
			// The status string is parsed with Integer.valueOf, so it must be numeric.
			cssResult.set(Integer.valueOf(response[0]), response[1]);

			asyncInterface.onGetResult(op, cssResult);
		}
	}
	private void uploadExceptions() {
		String exceptionsString = mSharedPreferences.getString("exceptions", "");
		if (!exceptionsString.equals("")) {

		}
	}

	// ////////////////////////////resource / control
	// /////////////////////////////////////////
	/**
	 * get 资源model访问<br/>
	 * <b>Note: isSync参数为false时，此方法以异步模式执行，在HttpAsyncCallBack out中接收执行结果
	 * 
	 * @param device_type
	 * @param device_id
	 * @param operation
	 * @param dict
	 * @param isSync
	 * @return CSSResult<Integer,String>
	 */
	public CSSResult<Integer, String> resource(String device_type, String device_id, String operation, HashMap<String, String> dict,
			boolean isSync) {
		// A bad operation or a null device_id gets 400 without any network call.
		CSSResult<Integer, String> resResult = new CSSResult<Integer, String>();
		if (!MiscUtil.checkOperation(operation) || device_id == null) {
			resResult.set(400, null);
			return resResult;
		}

		String url = String.format(resUrl, HOST, device_type, device_id, operation);

		if (isSync) {
			String[] resp = runEngine("GET", url, dict);
			resResult.set(Integer.valueOf(resp[0]), resp[1]);
		} else {
			// The returned status 0 only means the request was queued; the real result arrives
			// through the callback, tagged with the operation.
			runAsync(operation, "GET", url, dict);
			resResult.set(0, "using async function");

		}
		return resResult;
	}

	/**
	 * 设置设备 control method
	 * 
	 * 
	 * 
	 * @return CSSResult<Integer,String>
	 */
	public CSSResult<Integer, String> control(String device_type, String device_id, String operation,
			HashMap<String, String> dict, boolean isSync) {
		CSSResult<Integer, String> crlResult = new CSSResult<Integer, String>();
		if (!MiscUtil.checkOperation(operation) || device_id == null) {
			crlResult.set(400, null);
			return crlResult;
		}

		// Same as resource, but the URL uses the /ctrl/ path and the request is a POST.
		String url = String.format(ctrlUrl, HOST, device_type, device_id, operation);

		if (isSync) {
			String[] resp = runEngine("POST", url, dict);
			if (resp == null) {
				return null;
			}
			crlResult.set(Integer.valueOf(resp[0]), resp[1]);
		} else {
			runAsync(operation, "POST", url, dict);
			crlResult.set(0, null);
		}
		return crlResult;
	}

	/**
	 * 设备 dev method<br/>
	 * <b>Note: isSync参数为false时，此方法以异步模式执行，在HttpAsyncCallBack out中接收执行结果
	 * @param operation
	 * @param dict
	 * @param isSync
	 * @return CSSResult<Integer,String>
	 */
	public CSSResult<Integer, String> dev(String operation, HashMap<String, String> dict, boolean isSync) {
		CSSResult<Integer, String> devResult = new CSSResult<Integer, String>();

		if (!MiscUtil.checkOperation(operation)) {
			devResult.set(400, null);
			return devResult;
		}

		String url = "https://" + HOST + "/dev/" + operation;

		if (isSync) {
			String[] resp = runEngine("POST", url, dict);
			devResult.set(Integer.valueOf(resp[0]), resp[1]);
		} else {
			runAsync(operation, "POST", url, dict);
			devResult.set(0, "using async function");
		}
		return devResult;
	}

	/**
	 * 当前用户信息
	 * 
	 * @param operation
	 * @param dict
	 * @param isSync
	 * @return CSSResult<Integer,String>
	 */
	public CSSResult<Integer, String> account(String operation, HashMap<String, String> dict, boolean isSync) {

		CSSResult<Integer, String> accountResult = new CSSResult<Integer, String>();
		if (!MiscUtil.checkOperation(operation)) {
			accountResult.set(400, null);
			return accountResult;
		}

		// Same pattern as dev, but the request is a GET under /account/.
		String url = "https://" + HOST + "/account/" + operation;

		if (isSync) {
			String[] resp = runEngine("GET", url, dict);
			accountResult.set(Integer.valueOf(resp[0]), resp[1]);
		} else {
			runAsync(operation, "GET", url, dict);
			accountResult.set(0, "using async function");
		}

		return accountResult;
	}

	/**
	 * Two-step upload sync: a syncto_req call returns a token and block data, then syncToDone
	 * sends the delta. A null alias gives 404 in both modes. The async path queues a
	 * RunSyncMethodRunnable tagged "syncTo" and returns status 0.
	 */
	public CSSResult<Integer, Boolean> syncToServer(String device_type, String device_id, String fileId, String alias,
			byte[] raw_file, int share, boolean isSync) {
		CSSResult<Integer, Boolean> syncResult = new CSSResult<Integer, Boolean>();
		if (alias == null) {
			syncResult.set(404, false);
			return syncResult;
		}

		if (!isSync) {
			syncResult.set(0, false);
			// 异步
			if (null == asyncInterface) {
				try {
					throw new Exception("HttpAsyncCallBack is not registered");
				} catch (Exception e) {
					e.printStackTrace();
					return syncResult;
				}
			}
			HttpAsyncManager httpAsyncManager = HttpAsyncManager.getInstance();
			RunSyncMethodRunnable asyncRunnable = new RunSyncMethodRunnable.Builder(this, asyncInterface, "syncTo")
					.deviceType(device_type).deviceId(device_id).alias(alias)
					.fileId(fileId).rawFile(raw_file).share(share).build();
			httpAsyncManager.executeAsyncAction(asyncRunnable);
			return syncResult;
		} else {
			// Collects the bs, r and md5 values that afterSyncReq reads from the syncto_req reply;
			// syncToDone uses them to build the delta.
			HashMap<String, String> hashMap = new HashMap<String, String>();
			// The synchronous path needs a non-empty fileId; otherwise it returns 400 without a
			// request.
			if (fileId == null || fileId.equals("")) {
				syncResult.set(400, false);
				return syncResult;
			} else {
				HashMap<String, String> dict = new HashMap<String, String>();

				dict.put("repo", fileId);
				dict.put("share", String.valueOf(share));
				String url = String.format(ctrlUrl, HOST, device_type, device_id, "syncto_req");
				String[] resp = runEngine("POST", url, dict);
				afterSyncReq(device_type, device_id, fileId, raw_file, syncResult, hashMap, resp, alias, share);
			}
			return syncResult;
		}
	}

	/**
	 * A non-200 syncto_req status is copied into the result with false. A JSON parse failure
	 * leaves token null, which becomes 400 below.
	 */
	private void afterSyncReq(String device_type, String device_id, String fileId, byte[] raw_file,
			CSSResult<Integer, Boolean> syncResult, HashMap<String, String> hashMap, String[] resp, String alias, int share) {
		String token = null;
		if (!resp[0].equals("200")) {
			syncResult.set(Integer.valueOf(resp[0]), false);
			return;
		}
		if (resp[1] != null) {

			try {
				JSONObject jsonObject = new JSONObject(resp[1]);
				token = jsonObject.getString("tk");
				hashMap.put("bs", jsonObject.getString("bs"));
				hashMap.put("r", jsonObject.getString("r"));
				hashMap.put("md5", jsonObject.getString("md5"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		if (token == null || token.equals("")) {
			syncResult.set(400, false);
			return;
		}

		// The final status comes from syncto_done; only "200" sets true.
		String responseCode = syncToDone(device_type, device_id, fileId, alias, raw_file, hashMap, token, share);
		if (responseCode.equals("200")) {
			syncResult.set(200, true);
		} else {
			syncResult.set(Integer.valueOf(responseCode), false);
		}
	}
	/**
	 * Builds the delta with RsyncUtils.produce_asm from raw_file and the server's block data, then
	 * Base64-encodes it. A null raw_file sends an empty "fs". On a parsable reply, the server's
	 * "ts" is stored under "timeStamp" + fileId.
	 */
	private String syncToDone(String device_type, String device_id, String fileId, String alias, byte[] raw_file,
			HashMap<String, String> hashmap, String token, int share) {
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("repo", fileId);
		dict.put("token", token);
		String pack = "";
		byte[] pack_byte = null;
		if (raw_file != null) {
			pack_byte = RsyncUtils.produce_asm(raw_file, hashmap);
			pack = MiscUtil.encodeBase64(pack_byte);
		}
		dict.put("fs", pack);
		dict.put("alias", alias);
		dict.put("share", String.valueOf(share));

		String url = String.format(ctrlUrl, HOST, device_type, device_id, "syncto_done");
		String[] resp = runEngine("POST", url, dict);
		String timeStamp = null;
		if (resp[1] != null) {

			try {
				JSONObject jsonObject = new JSONObject(resp[1]);
				timeStamp = jsonObject.getString("ts");
				// commit writes synchronously on the calling thread.
				mSharedPreferences.edit().putString("timeStamp" + fileId, timeStamp).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The status is returned even when "ts" could not be read.
		return resp[0];
	}

	/**
	 * Download sync: sends block hashes of the local copy with syncfrom_req, then rebuilds the
	 * file from the Base64 "fs" reply. The async path queues a RunSyncMethodRunnable tagged
	 * "syncFrom" and returns status 0 with null data.
	 */
	public CSSResult<Integer, byte[]> syncFromServer(String device_type, String device_id, String fileId, byte[] raw_file,
			int share, boolean isSync) {
		CSSResult<Integer, byte[]> syncResult = new CSSResult<Integer, byte[]>();

		if (!isSync) {
			syncResult.set(0, null);
			// 异步
			if (null == asyncInterface) {
				try {
					throw new Exception("HttpAsyncCallBack is not registered");
				} catch (Exception e) {
					e.printStackTrace();
					return syncResult;
				}
			}
			HttpAsyncManager httpAsyncManager = HttpAsyncManager.getInstance();
			RunSyncMethodRunnable asyncRunnable = new RunSyncMethodRunnable.Builder(this, asyncInterface, "syncFrom")
					.deviceType(device_type).deviceId(device_id)
					.fileId(fileId).rawFile(raw_file).share(share).build();
			httpAsyncManager.executeAsyncAction(asyncRunnable);
			return syncResult;
		} else {
			// 同步
			String timeStamp = mSharedPreferences.getString("timeStamp" + fileId, "0");

			int stamp = Integer.valueOf(timeStamp);
			// A missing fileId gives 404 here, where syncToServer gives 400.
			if (fileId == null || fileId.equals("")) {
				syncResult.set(404, null);
				return syncResult;
			}
			HashMap<String, String> dict;
			if (raw_file == null) {
				raw_file = new byte[0];
			}
			// The block size is a third of the local length, e.g. 10 bytes gives 3, and an empty
			// or null file gives 0. The same value is used again when rebuilding.
			dict = RsyncUtils.gen_hashmap(fileId, raw_file, raw_file.length / 3, share);

			String url = String.format(ctrlUrl, HOST, device_type, device_id, "syncfrom_req");

			String[] resp = runEngine("POST", url, dict);
			if (!resp[0].equals("200")) {
				syncResult.set(Integer.valueOf(resp[0]), null);
				return syncResult;
			}

			String repo = null;
			String files = null;
			try {
				JSONObject jsonObject = new JSONObject(resp[1]);
				repo = jsonObject.getString("repo");
				files = jsonObject.getString("fs");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A missing "fs" or unparsable JSON both give 400.
			if (files == null) {
				syncResult.set(400, null);
				return syncResult;
			}

			syncResult.set(Integer.valueOf(resp[0]),
					RsyncUtils.generateNewFile(raw_file, MiscUtil.decodeBase64(files), raw_file.length / 3));
			return syncResult;
		}
	}

	// Requests the file token through the "file_tk" resource operation.
	private String getFileToken(String device_type, String deviceid, HashMap<String, String> dict) {
		CSSResult<Integer, String> resource = resource(device_type, deviceid, "file_tk", dict, true);
		if (resource.getStatus() == 200) {
			return resource.getResp();
		}
		return null;

	}
	public String[] uploadFile(String device_type, String deviceid, String fn, String share, byte[] file) {
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("fn", fn);
		dict.put("share", share);
		dict.put("m", "0");
		String token = null;
		String url = null;

		token = getFileToken(device_type, deviceid, dict);
		if (token == null) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(token);
			token = jsonObject.getString("tk");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String[] resp = null;

		if (token != null) {

			url = String.format(upUrl, DOWNHOST);
			url = url + "?" + "tk" + "=" + token;
			resp = CSSHttpUtil.httpPost(url, file);
		}
		return resp;
	}

	/**
	 * 
	 * @param device_type
	 * @param deviceid
	 * @param receipt
	 * @param fn
	 * @param share
	 * @return byte[]
	 */
	public byte[] downloadFile(String device_type, String deviceid, String receipt, String fn, String share) {
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("fn", fn);
		dict.put("share", share);
		dict.put("m", "1");
		dict.put("r", receipt);
		String token = null;
		String url = null;

		token = getFileToken(device_type, deviceid, dict);
		if (token == null) {
			return null;
		}

		try {
			JSONObject jsonObject = new JSONObject(token);
			token = jsonObject.getString("tk");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (token != null) {
			url = String.format(downUrl, DOWNHOST);
			url = url + "?" + "tk" + "=" + token + "&" + "r" + "=" + receipt;
			return CSSHttpUtil.httpGet(url);
		}
		return null;
	}
	/**
	 * 获取tk and by
	 * @param device_type
	 * @param deviceid
	 * @param fn
	 * @param m
	 * @param r
	 * @param share
	 * @return
	 */
	public JSONObject getFileTK(String device_type, String deviceid, String fn, String m, String r, String share) {
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("fn", fn);
		dict.put("share", share);
		dict.put("m", m);
		if (r != null) {
			dict.put("r", r);
		}
		String tokenObj = getFileToken(device_type, deviceid, dict);
		if (tokenObj == null) {
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(tokenObj);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * FileEnum.SHAREDFILE maps to share "1" and anything else to "0". On token failure it returns
	 * {"-1", null} instead of null.
	 */
	public String[] upload(UploadParam uploadParam, byte[] file) {
		String token = null;
		String share;

		if (uploadParam.share == FileEnum.SHAREDFILE) {
			share = "1";
		} else {
			share = "0";
		}

		HashMap<String, String> hashMap = new HashMap<String, String>();
		String by = null;
		JSONObject jsonObj = getFileTK(uploadParam.devType, uploadParam.deviId, uploadParam.fn, "0", null, share);
		if (jsonObj == null) {
			String[] s = new String[2];
			s[0] = "-1";
			return s;
		}
		// optString gives an empty string, not null, for a missing key, so tk and by are always
		// added to the query.
		token = jsonObj.optString("tk");
		by = jsonObj.optString("by");

		String url = String.format(upUrl, DOWNHOST);

		if (token != null) {
			hashMap.put("tk", token);
		}
		if (by != null) {
			hashMap.put("by", by);
		}

		if (uploadParam.usage != null) {
			hashMap.put("usage", uploadParam.usage);
		}
		if (uploadParam.src != null) {
			hashMap.put("src", uploadParam.src);
		}
		String queryParam = MiscUtil.joinString(hashMap, false);
		url = url + "?" + queryParam;
		return CSSHttpUtil.httpPost(url, file);
	}

	/**
	 * A null parameter returns null at once. m is "1" and r comes from the parameter, which is
	 * also added to the download query.
	 */
	public byte[] download(DownloadParam downloadParam) {
		String share;
		String token = null;
		String by = null;
		if (downloadParam == null) {
			return null;
		}
		HashMap<String, String> hashMap = new HashMap<String, String>();
		String url = null;

		if (downloadParam.share == FileEnum.SHAREDFILE) {
			share = "1";
		} else {
			share = "0";
		}

		JSONObject jsonObj = getFileTK(downloadParam.devType, downloadParam.deviId, downloadParam.fn, "1", downloadParam.r, share);
		if (jsonObj == null) {
			return null;
		}
		token = jsonObj.optString("tk");
		by = jsonObj.optString("by");

		url = String.format(downUrl, DOWNHOST);
		if (token != null) {
			hashMap.put("tk", token);
		}
		if (by != null) {
			hashMap.put("by", by);
		}
		if (downloadParam.src != null) {
			hashMap.put("src", downloadParam.src);
		}
		hashMap.put("r", downloadParam.r);
		String queryParam = MiscUtil.joinString(hashMap, false);
		url = url + "?" + queryParam;
		return CSSHttpUtil.httpGet(url);
	}
	/**
	 * Same as getFileToken, but uses the "filetk_multi" operation.
	 */
	private String getFileTokenMulti(String device_type, String deviceid, HashMap<String, String> dict) {
		CSSResult<Integer, String> resource = resource(device_type, deviceid, "filetk_multi", dict, true);
		if (resource.getStatus() == 200) {
			return resource.getResp();
		}
		return null;

	}
	/**
	 * An empty list returns null before list.get(0) is reached. Device type and id are taken from
	 * the first element only. Each entry becomes "fn,share,1,r", and entries are joined with "|",
	 * e.g. "a.jpg,1,1,r1|b.jpg,0,1,r2".
	 */
	public JSONObject downloadMultiFileTK(List<DownloadParam> list) {

		int count = 0;
		int size = 0;
		if (list.size() == 0) {
			return null;
		}
		String share;

		StringBuilder sb = new StringBuilder();
		String device_type = list.get(0).devType;
		String deviceid = list.get(0).deviId;
		size = list.size();
		for (DownloadParam downloadParam : list) {
			count++;
			if (downloadParam.share == FileEnum.SHAREDFILE) {
				share = "1";
			} else {
				share = "0";
			}
			sb.append(downloadParam.fn).append(",").append(share).append(",").append("1").append(",").append(downloadParam.r);
			// Comparing count with size keeps a "|" from being added after the last entry.
			if (count != size) {
				sb.append("|");
			}
		}
		HashMap<String, String> dict = new HashMap<String, String>();
		dict.put("params", sb.toString());

		String tokenObj = getFileTokenMulti(device_type, deviceid, dict);
		if (tokenObj == null) {
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(tokenObj);

		} catch (JSONException e) {

			e.printStackTrace();
		}
		return jsonObject;
	}
	public byte[] downloadMultiFile(HashMap<String, String> hashMap) {
		String url = String.format(downMultiUrl, DOWNHOST);

		String queryParam = MiscUtil.joinString(hashMap, false);
		url = url + "?" + queryParam;
		return CSSHttpUtil.httpGet(url);
	}

	/**
	 * Static, so it needs no instance. Writing a null string removes the "token" key from the
	 * oauth preferences.
	 */
	public static void clearCache(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(OAUTH_SP_TITLE, Context.MODE_PRIVATE).edit();
		editor.putString("token", null);
		editor.commit();
	}
	/**
	 * Returns false only when a route fetch fails. Example: lastReqTimeSec 1000, expireDuration
	 * 600 and now 1500 give 500, which is not above 600, so the saved indices and entry are
	 * restored instead of fetching. Both values default to 0, so a first run with any positive
	 * clock fetches.
	 */
	public static boolean checkHostports(Context context) {
		long timeSec = System.currentTimeMillis() / 1000;

		CSSCrashHandler.getInstance().init(context.getApplicationContext(), mSharedPreferences);
		SharedPreferences oauthSp = context.getApplicationContext().getSharedPreferences(OAUTH_SP_TITLE, Context.MODE_PRIVATE);
		SharedPreferences spHost = context.getApplicationContext().getSharedPreferences(HOST_SP_TITLE, Context.MODE_PRIVATE);
		expireDuration = spHost.getInt("expireDuration", 0);
		lastReqTimeSec = oauthSp.getLong("lastReqTimeSec", 0);

		if ((timeSec - lastReqTimeSec) > expireDuration) {
			boolean bHost = getHostsFromRoutes(context);
			if (bHost) {
				// Both branches start ManageLongConnIp with the direct-push value of the entry now
				// in use.
				new ManageLongConnIp(currentHostPorts.getDirect_push(), context);
				return true;
			}
		} else {
			hostIndex = oauthSp.getInt("hostIndex", 0);
			portsIndex = oauthSp.getInt("portsIndex", 0);
			String hostJson = spHost.getString(hostIndex + "", "");
			getHostFromLocalSrc(hostJson);
			new ManageLongConnIp(currentHostPorts.getDirect_push(), context);
			return true;
		}
		return false;
	}

	/**
	 * Persists the host indices and route time to the oauth preferences, which checkHostports
	 * reads back. This is the only place lastReqTimeSec is written.
	 */
	private static void setWhichHost(int hostNumber) {
		mSharedPreferences.edit().putInt("whichHost", hostNumber).commit();
		mSharedPreferences.edit().putInt("hostIndex", hostIndex).commit();
		mSharedPreferences.edit().putInt("portsIndex", portsIndex).commit();
		mSharedPreferences.edit().putLong("lastReqTimeSec", lastReqTimeSec).commit();
	}
	/**
	 * Returns false on an unknown host, a null IP list, a JSON error or an empty route list. On
	 * success it stamps the time, stores the entries and activates the entry at the current
	 * hostIndex.
	 */
	public static boolean getHostsFromRoutes(Context context) {
		ArrayList<String> ipArrayList = null;
		try {
			ipArrayList = ServerHostHandler.getIpAddressFromServer();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		if (ipArrayList == null) {
			return false;
		}
		try {
			hostPort = ServerHostHandler.getHostPort(ipArrayList);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		if (hostPort.size() == 0) {
			return false;
		}
		lastReqTimeSec = System.currentTimeMillis() / 1000;
		storeDataToLocalSP(context);
		initRoutesHost();
		return true;
	}

	/**
	 * Each entry is stored under its index. expireDuration is overwritten on every pass, so the
	 * last entry's API ttl wins: ttls of 300, 600 and 900 leave 900.
	 */
	private static void storeDataToLocalSP(Context context) {
		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(HOST_SP_TITLE,
				Context.MODE_PRIVATE);
		Gson gson = new Gson();
		for (int i = 0; i < hostPort.size(); i++) {
			String json = gson.toJson(hostPort.get(i));
			sharedPreferences.edit().putString(i + "", json).commit();
			sharedPreferences.edit().putInt("expireDuration", hostPort.get(i).getApi().getTtl()).commit();
		}

	}

	/**
	 * Uses whatever hostIndex already holds, so a fresh fetch keeps the previously selected
	 * position.
	 */
	private static void initRoutesHost() {
		currentHostPorts = hostPort.get(hostIndex);
		setHosts(currentHostPorts);
	}

	public static void getHostFromLocalSrc(String hostJson) {

		Gson gson = new Gson();
		currentHostPorts = gson.fromJson(hostJson, HostPorts.class);
		setHosts(currentHostPorts);
	}
	/**
	 * All three hosts use the API host name, each with the port at the same portsIndex from its
	 * own list. Example: name "a", API ports [80, 443], SSO ports [81, 444] and portsIndex 1 give
	 * HOST "a:443" and GET_TOKEN_HOST "a:444".
	 */
	private static void setHosts(HostPorts hostPort) {
		String API = hostPort.getApi().getHost();
		HOST = API + ":" + hostPort.getApi().getPorts().get(portsIndex);
		GET_TOKEN_HOST = API + ":" + hostPort.getSso().getPorts().get(portsIndex);
		DOWNHOST = API + ":" + hostPort.getFile().getPorts().get(portsIndex);
		initAddress();
		portSize = hostPort.getApi().getPorts().size();
		Log.e("", "HOST:----" + HOST + "  GET_TOKEN_HOST  " + GET_TOKEN_HOST);

	}
	public static String getGetTokenHost() {
		return GET_TOKEN_HOST;
	}
	/**
	 * Decides, from one response status, whether runEngine keeps its host or retries on the next
	 * port or route entry.
	 */
	public static class SwichedHost {
		private String path;
		private int hostNumber;
		private String status;
		private boolean switching;
		private boolean loopDone;// loop done
		private Context context;
		public SwichedHost(String path, int hostNumber, String status) {
			this.path = path;
			this.hostNumber = hostNumber;
			this.status = status;
		}
		public boolean isSwiching() {
			return switching;
		}
		public String getPath() {
			return path;
		}
		public boolean isLoopDone() {
			return loopDone;
		}
		/**
		 * Reassigns the static preference fields, so every instance and static method sees the new
		 * files.
		 */
		public void setContext(Context context) {
			this.context = context;
			mSharedPreferences = this.context.getApplicationContext().getSharedPreferences(OAUTH_SP_TITLE, Context.MODE_PRIVATE);
			sharedPrefHost = context.getApplicationContext().getSharedPreferences(HOST_SP_TITLE, Context.MODE_PRIVATE);

		}
		/**
		 * Example: portSize 2, portsIndex 1, status "503". portsIndex becomes 2, equal to
		 * portSize, so hostIndex advances and portsIndex resets to 0. If no entry is stored at the
		 * new index, hostIndex returns to 0 and loopDone is set; otherwise that entry's hosts are
		 * loaded.
		 */
		public SwichedHost invoke() {
			if (status.equals("200") || status.equals("400") || status.equals("500")) {
				setWhichHost(hostNumber);
				switching = false;
			} else {
				Log.e("", "SwichedHost:----" + portsIndex);
				String oldHost = HOST;
				portsIndex++;
				if (portsIndex == portSize) {
					String hostJson;
					hostIndex++;
					portsIndex = 0;
					hostJson = sharedPrefHost.getString(hostIndex + "", null);
					if (hostJson == null) {
						hostIndex = 0;
						loopDone = true;
						setWhichHost(hostNumber);
						return this;
					} else {
						getHostFromLocalSrc(hostJson);
					}
				}
				// Without a loaded route entry there is nothing to switch to, so switching stays
				// false.
				if (currentHostPorts == null) {
					return this;
				}
				setHosts(currentHostPorts);
				// Replaces the old host text in the URL with the new one, so the same request is
				// retried against the new host.
				path = path.replaceAll(oldHost, HOST);
				switching = true;
			}
			return this;
		}
	}
}
