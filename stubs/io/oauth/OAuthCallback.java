package io.oauth;

/**
 * Stand-in for the OAuth.io SDK (not served): the sign-in popup's result.
 */
public interface OAuthCallback {
	public void onFinished(OAuthData data);
	public void onCancelled();
}
