package com.dordeza.ateam.icamerasdk4android.utils;

import android.app.Activity;

import io.oauth.OAuth;
import io.oauth.OAuthCallback;
import io.oauth.OAuthData;

import org.json.JSONObject;

public class AccountService {

	private String TAG = "SDK-ACCOUNTSERVICE";

	private String authUri;
	private String publicKey;
	private OAuth oauth;
	/**
	 * Set only by a successful signin or oauthSignin response and null before that; signout does
	 * not clear it.
	 */
	private String accessToken;
	/**
	 * Kept on the instance so the nested /signin callback inside oauthSignin can send the
	 * provider.
	 */
	private String provider;
	private String csrfToken;

	/**
	 * Groups the listeners; for each listener, the success method and onError are the alternative
	 * outcomes of one request.
	 */
	public interface AccountServiceInterfaces {
		
		public interface OnSigninListener {
			/**
			 * host, port, userAgentUri and sub are read from the response's userAgent fields host,
			 * port, path and subprotocol.
			 */
			public void onSignin(String accessToken, String host, int port, String userAgentUri, String sub);
			public void onError(String msg);
		}

		public interface OnSignoutListener {
			public void onSignout(String accessToken);
			public void onError(String msg);
		}
		
		public interface OnSignupListener {
			public void onSignup(int uid, String host, int port, String userAgentUri, String sub);
			public void onError(String msg);
		}
	}

	public AccountService(String authUri, String oauthPublicKey) {
		this.authUri = authUri;
		this.publicKey = oauthPublicKey;
	}

	/**
	 * A new OAuth client is created and pointed at a fixed OAuth server on each call; the CSRF
	 * request that follows is a GET.
	 */
	public void oauthSignin(Activity context, final String provider, final boolean isSync,
			final AccountServiceInterfaces.OnSigninListener callback) {

		this.provider = provider;
		this.oauth = new OAuth(context);
		this.oauth.initialize(this.publicKey);
		this.oauth.setOAuthdURL("https://oauth.vendor-cloud.example:6284");

		String csrfUrl = "https://" + this.authUri + "/csrf_token";
		HttpRequestAgent httpReq = new HttpRequestAgent(csrfUrl, true);

		httpReq.commence(5000, new HttpRequestAgent.OnRequestFinishedListener() {

			@Override
			public void onOK(JSONObject resp) {
				String params;
				JSONObject json;
				// Builds {"state":"<token>"} by concatenation; a token that breaks the JSON makes
				// the JSONObject constructor throw, which the catch reports as an error.
				try {
					String csrfToken = resp.optString("csrf_token");

					// create a json object with csrf token as state
					params = "{"
							+ "\""
							+ "state"
							+ "\":"
							+ "\""
							+ csrfToken
							+ "\""
							+ "}";
					json = new JSONObject(params);
				}
				catch (Exception e) {
					Logger.dlog(TAG, "oauthSignin: " + e.toString());
					e.printStackTrace();
					callback.onError("CSRF cannot be resolved.");
					return;
				}

				// use oauth.io to authenticate 3rd-party credentials
				oauth.popup(provider, json, new OAuthCallback() {

					@Override
					public void onFinished(OAuthData data) {
						// A popup that finishes without a token is reported as an error, and no
						// /signin request is sent.
						if (data.token == null) { 
							callback.onError("Access code is null.");
							return; 
						}

						HttpRequestAgent httpReq = new HttpRequestAgent("https://" + authUri + "/signin", false);
						httpReq.addParams("code", data.token);
						httpReq.addParams("provider", AccountService.this.provider);
						// The state returned by the popup goes back to the server as csrf_token,
						// next to the code and provider.
						httpReq.addParams("csrf_token", data.state);
						httpReq.commence(5000, new HttpRequestAgent.OnRequestFinishedListener() {

							@Override
							public void onOK(JSONObject resp) {
								Logger.dlog(TAG, "oauthSignin: success=" + resp.optBoolean("success"));
								// Only a success flag of true counts; optBoolean reads a missing
								// flag as false.
								if (resp.optBoolean("success")) {
									JSONObject u = resp.optJSONObject("user");
									JSONObject a = u.optJSONObject("userAgent");
									// Stored before the callback runs, so getAccessToken already
									// returns the new token inside onSignin.
									accessToken = resp.optString("access_token");
									callback.onSignin(
											resp.optString("access_token"), 
											a.optString("host"), 
											a.optInt("port"), 
											a.optString("path"), 
											a.optString("subprotocol"));
								} else {
									callback.onError("Signin authentication failed.");
								}
							}
							@Override
							public void onFailed(String msg) {
								callback.onError("Request signin failed. " + msg);
							}
						});
					}

					@Override
					public void onCancelled() {
						callback.onError("Process is cancelled.");
					}
				});
			}

			@Override
			public void onFailed(String msg) {
				callback.onError("Request csrf_token failed. " + msg);
			}
		});
	}

	/**
	 * Password-grant login: posts client and user credentials to /token, and success is judged by
	 * the presence of access_token, not by a success flag.
	 */
	public void signin(String clientId, String clientSecret, String email, String pwd,
			final AccountServiceInterfaces.OnSigninListener callback) {

		HttpRequestAgent httpReq = new HttpRequestAgent("https://" + this.authUri + "/token", false);
		httpReq.addParams("client_id", clientId);
		httpReq.addParams("client_secret", clientSecret);
		httpReq.addParams("username", email);
		httpReq.addParams("password", pwd);
		httpReq.addParams("grant_type", "password");
		httpReq.addParams("scope", "user_email");

		httpReq.commence(5000, new HttpRequestAgent.OnRequestFinishedListener() {

			@Override
			public void onOK(JSONObject resp) {
				if (resp.has("access_token")) {
					JSONObject u = resp.optJSONObject("user");
					JSONObject a = u.optJSONObject("userAgent");

					accessToken = resp.optString("access_token");

					callback.onSignin(
							resp.optString("access_token"), 
							a.optString("host"), 
							a.optInt("port"), 
							a.optString("path"), 
							a.optString("subprotocol"));
				} else {
					callback.onError("Signin (token) authentication failed.");
				}
			}

			@Override
			public void onFailed(String msg) {
				callback.onError("Request signin (token) failed. " + msg);
			}
		});
	}

	/**
	 * Static because it uses no instance state; the token goes in an Authorization: Bearer header,
	 * and the POST carries no form body.
	 */
	public static void signout(final String authUri, final String accessToken, final AccountServiceInterfaces.OnSignoutListener callback) {

		HttpRequestAgent httpReq = new HttpRequestAgent("https://" + authUri + "/signout", false);

		httpReq.setHeader("Authorization", "Bearer " + accessToken);

		httpReq.commence(5000, new HttpRequestAgent.OnRequestFinishedListener() {

			@Override
			public void onOK(JSONObject resp) {
				if (resp.optBoolean("success")) {
					callback.onSignout(accessToken);
				} else {
					callback.onError("Signout authentication failed.");
				}
			}

			@Override
			public void onFailed(String msg) {
				// The transport message msg is not passed on here.
				callback.onError("Signout request failed.");
			}
		});
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	/**
	 * Posts the registration fields to /signup; on success the uid comes from data.profile and the
	 * connection details from data.userAgent, and on failure error.description is passed to
	 * onError.
	 */
	public void singup(String email, String pwd, String username, String displayName, final AccountServiceInterfaces.OnSignupListener callback) {

		HttpRequestAgent httpReq = new HttpRequestAgent("https://" + this.authUri + "/signup", false);
		httpReq.addParams("email", email);
		httpReq.addParams("password", pwd);
		httpReq.addParams("username", username);
		httpReq.addParams("name", displayName);

		httpReq.commence(5000, new HttpRequestAgent.OnRequestFinishedListener() {

			@Override
			public void onOK(JSONObject resp) {
				if (resp.optBoolean("success")) {
					JSONObject d = resp.optJSONObject("data");
					JSONObject a = d.optJSONObject("userAgent");
					JSONObject p = resp.optJSONObject("data").optJSONObject("profile");
					callback.onSignup(p.optInt("uid"),
							a.optString("host"), 
							a.optInt("port"), 
							a.optString("path"), 
							a.optString("subprotocol"));
				} else {
					JSONObject e = resp.optJSONObject("error");
					callback.onError(e.optString("description"));
				}
			}

			@Override
			public void onFailed(String msg) {
				callback.onError(msg);
			}
		});
	}

}
