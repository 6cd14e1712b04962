/*
 * Sends HTTP requests through HttpURLConnection and gives back either a {status, body} pair of
 * strings or the raw bytes of a response. Each public call fills in a verb, a URL, headers and an
 * optional body, then hands them to request. request calls connect, which opens the connection,
 * sets the 30-second timeouts and the headers, and writes any body before the response code is
 * read. readAll then drains the chosen stream into bytes. Params go into the query string for GET
 * and into the form body for POST, both through MiscUtil.joinString with encoding on.
 */
package com.zendatro.API;

import com.zendatro.oauth.MiscUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP calls of the SDK. A String[] answer is {status code, body}; a request that cannot connect gives status "-1".
 */
public class CSSHttpUtil {
	/**
	 * Milliseconds, used as both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	public static String[] httpGet(String url, HashMap<String, String> params, HashMap<String, String> headers) {
		if (params != null && !params.isEmpty()) {
			// Params are sorted by key and URL-encoded, so {b=2, a=x y} gives url?a=x+y&b=2.
			url = url + "?" + MiscUtil.joinString(params, true);
		}
		return request("GET", url, headers, null);
	}
	public static String[] httpPost(String url, HashMap<String, String> params, HashMap<String, String> headers) {
		// A null params map posts an empty body, and getBytes() uses the platform's default
		// charset.
		String body = params == null ? "" : MiscUtil.joinString(params, true);
		return request("POST", url, headers, body.getBytes());
	}
	public static String[] httpPost(String url, byte[] body) {
		return request("POST", url, null, body);
	}
	/**
	 * Gives the body only on status 200, and null for any other status or an IOException.
	 */
	public static byte[] httpGet(String url) {
		try {
			HttpURLConnection conn = connect("GET", url, null, null);
			if (conn.getResponseCode() == 200) {
				return readAll(conn.getInputStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String[] request(String verb, String url, HashMap<String, String> headers, byte[] body) {
		try {
			HttpURLConnection conn = connect(verb, url, headers, body);
			int code = conn.getResponseCode();
			// A status of 400 or above reads the error stream instead, which can be null and then
			// gives a null body.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new String[] { String.valueOf(code), in == null ? null : new String(readAll(in), "UTF-8") };
		} catch (IOException e) {
			e.printStackTrace();
			// A failure to connect or read gives {"-1", the exception text} and is not thrown.
			return new String[] { "-1", e.toString() };
		}
	}
	private static HttpURLConnection connect(String verb, String url, HashMap<String, String> headers, byte[] body)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(verb);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (body != null) {
			// setDoOutput must come before getOutputStream, and the body is written before the
			// caller's getResponseCode sends the request.
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		return conn;
	}
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies the stream in 8 KB chunks until read returns -1, then closes it.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
