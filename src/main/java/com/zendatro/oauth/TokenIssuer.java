/*
 * Returns the token kept in preferences unless refresh is set or no token is kept. Otherwise it
 * signs the key, username and password with OAuthUtil and posts them to genTkUrl. It then reads
 * "tk" from the JSON answer and stores it under "token" before returning it.
 */
package com.zendatro.oauth;

import android.content.SharedPreferences;

import com.zendatro.API.CSSHttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the access token: the one kept under "token", or a new one from the token service.
 */
public class TokenIssuer {
	private String apiKey;
	private String apiSecret;
	private String username;
	private String password;
	private SharedPreferences preferences;

	public TokenIssuer(String apiKey, String apiSecret, String username, String password, SharedPreferences preferences) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.username = username;
		this.password = password;
		this.preferences = preferences;
	}

	/** {"200", token}, or the failed request's {status, body}. */
	public String[] getToken(boolean refresh, String genTkUrl, String authorizeUrl, String accessTokenEndpoint,
			String loginUrl) {
		String token = preferences.getString("token", null);
		// refresh asks for a new token even when one is kept.
		if (!refresh && token != null) {
			return new String[] { "200", token };
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", apiKey);
		params.put("username", username);
		params.put("password", password);
		// The signature covers only key, username and password, because _sign is put into the map
		// after getSignature has read it.
		params.put("_sign", OAuthUtil.getSignature(genTkUrl, params, "POST", apiKey, apiSecret));
		String[] resp = CSSHttpUtil.httpPost(genTkUrl, params, null);
		// A non-200 answer, including "-1" from a failed connection, is returned as it came.
		if (!resp[0].equals("200")) {
			return resp;
		}
		try {
			token = new JSONObject(resp[1]).getString("tk");
		} catch (JSONException e) {
			e.printStackTrace();
			// A 200 answer whose body is not JSON or has no "tk" string is reported as "500"
			// together with that body.
			return new String[] { "500", resp[1] };
		}
		// commit writes synchronously, so the new token is stored before it is returned.
		preferences.edit().putString("token", token).commit();
		return new String[] { "200", token };
	}
}
