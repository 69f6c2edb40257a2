package io.oauth;

/**
 * Stand-in for the OAuth.io SDK (not served): what the sign-in popup hands back.
 */
public class OAuthData {
	public String provider;
	public String state;
	public String token;
}
