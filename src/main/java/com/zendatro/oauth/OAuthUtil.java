package com.zendatro.oauth;

import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthUtil {

	/** HMAC-SHA1, keyed with apiSecret, of the verb, the URL, apiKey and the sorted params; Base64. */
	public static String getSignature(String url, HashMap<String, String> params, String verb, String apiKey,
			String apiSecret) {
		// The params are sorted and URL-encoded before signing, so the server must build the same
		// string: "POST&<url>&<key>&k1=v1&k2=v2".
		String base = verb + "&" + url + "&" + apiKey + "&" + (params == null ? "" : MiscUtil.joinString(params, true));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(apiSecret.getBytes("UTF-8"), "HmacSHA1"));
			return MiscUtil.encodeBase64(mac.doFinal(base.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			// null on any failure, a null apiSecret included.
			return null;
		}
	}
}
