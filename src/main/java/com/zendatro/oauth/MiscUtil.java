/*
 * Helpers shared by the signing and HTTP code: a check on operation names, no-wrap Base64 through
 * Android's Base64, and a joiner of sorted key=value pairs.
 */
package com.zendatro.oauth;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MiscUtil {

	/** An operation is a name of letters, digits and '_'. */
	public static boolean checkOperation(String operation) {
		// Null and empty strings fail, and so does "bad op", because of its space.
		return operation != null && operation.matches("[A-Za-z0-9_]+");
	}
	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
	public static byte[] decodeBase64(String data) {
		return Base64.decode(data, Base64.NO_WRAP);
	}
	/** The k=v pairs joined by '&', keys sorted, values URL-encoded when encode is true. */
	public static String joinString(HashMap<String, String> params, boolean encode) {
		ArrayList<String> keys = new ArrayList<String>(params.keySet());
		// Sorting makes the output independent of HashMap iteration order, so the same params
		// always give the same string, which matters when it is signed.
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = params.get(key);
			if (encode) {
				try {
					value = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// With encode false, each value is appended unchanged.
			sb.append(key).append('=').append(value);
		}
		return sb.toString();
	}
}
