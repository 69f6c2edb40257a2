package io.oauth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Stand-in for the OAuth.io SDK and its provider sign-in popup (a sign-in service, not rebuilt).
 * The popup is a plain dialog that asks for the account's e-mail at the provider and hands back
 * an authorization code naming the provider and that e-mail, with the state it was given; the
 * cloud stand-in reads that code. No OAuth daemon is contacted.
 */
public class OAuth {
	private Context context;
	private String publicKey;
	private String oauthdUrl;

	public OAuth(Context context) {
		this.context = context;
	}

	public void initialize(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setOAuthdURL(String url) {
		this.oauthdUrl = url;
	}

	public void popup(final String provider, final JSONObject opts, final OAuthCallback callback) {
		final EditText email = new EditText(context);
		email.setHint(provider + " e-mail");
		new AlertDialog.Builder(context)
			.setTitle("Sign in with " + provider)
			.setView(email)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OAuthData data = new OAuthData();
					data.provider = provider;
					data.state = opts.optString("state");
					data.token = email.getText().length() == 0 ? null : provider + ":" + email.getText();
					callback.onFinished(data);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onCancelled();
				}
			})
			.show();
	}
}
