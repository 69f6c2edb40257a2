/*
 * Collects e-mail and password, or an OAuth provider choice, and passes them to AccountService.
 * The OnSigninListener result either opens MainActivity with the session details as extras and
 * closes this screen, or shows the error text here. E-mail sign-in and OAuth share one listener
 * factory, CreateSigninListener, which differs only in the username, email and password extras it
 * carries. Sign-up runs from a dialog and, on success, only pre-fills the e-mail field, so the
 * user still signs in afterwards. MainActivity.cloudUri must be set before onCreate runs, because
 * the auth endpoint is built from it there.
 */
package com.dordeza.ateam.icamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordeza.ateam.icamerasdk4android.utils.AccountService;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

/**
 * Signs the user in with e-mail and password, with Facebook or Google, or creates an account.
 * A sign-in starts MainActivity with the extras PersistentService reads; errors are shown on
 * this screen.
 */
public class SigninActivity extends Activity {
	private String TAG = "SIGNIN-ACTIVITY";

	private static final String CLIENT_ID = "icamera-android";
	private static final String CLIENT_SECRET = "icamera-android";
	private static final String OAUTH_PUBLIC_KEY = "icamera-android";

	private AccountService accountService;
	private EditText etEmail;
	private EditText etPassword;
	private TextView tvMessage;
	private ProgressDialog pdSignin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);

		// The endpoint is read once here, so a later change to MainActivity.cloudUri does not
		// reach a sign-in screen that is already open.
		accountService = new AccountService(MainActivity.cloudUri + "/auth", OAUTH_PUBLIC_KEY);

		tvMessage = (TextView) findViewById(R.id.signin_textView1);
		etEmail = (EditText) findViewById(R.id.signin_editText1);
		etPassword = (EditText) findViewById(R.id.signin_editText2);

		// Not cancelable, so the dialog stays up until the listener's onSignin or onError
		// dismisses it.
		pdSignin = new ProgressDialog(this);
		pdSignin.setIndeterminate(true);
		pdSignin.setCancelable(false);
		pdSignin.setMessage(getString(R.string.inapp_signin_signingin));

		findViewById(R.id.signin_button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = etEmail.getText().toString();
				String password = etPassword.getText().toString();
				pdSignin.show();
				// The e-mail doubles as the username, so MainActivity gets the same string under
				// "username" and "email".
				accountService.signin(CLIENT_ID, CLIENT_SECRET, email, password, CreateSigninListener(email, email, password));
			}
		});
		findViewById(R.id.signin_imageView1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OAuthSignin("facebook");
			}
		});
		findViewById(R.id.signin_imageView2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OAuthSignin("google");
			}
		});
		findViewById(R.id.signin_button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PromptSignup();
			}
		});
	}

	private void OAuthSignin(String provider) {
		// For OAuth the provider name, "facebook" or "google", becomes the username extra, and the
		// e-mail and password extras are null.
		accountService.oauthSignin(this, provider, false, CreateSigninListener(provider, null, null));
	}

	private AccountService.AccountServiceInterfaces.OnSigninListener CreateSigninListener(
			final String username, final String email, final String password) {
		return new AccountService.AccountServiceInterfaces.OnSigninListener() {
			@Override
			public void onSignin(String accessToken, String host, int port, String userAgentUri, String sub) {
				pdSignin.dismiss();

				// The user agent is reached at its host and port.
				Intent intent = new Intent(SigninActivity.this, MainActivity.class);
				intent.putExtra("username", username);
				intent.putExtra("email", email);
				intent.putExtra("password", password);
				intent.putExtra("access_token", accessToken);
				intent.putExtra("subprotocol", sub);
				intent.putExtra("host", host + ":" + port);
				intent.putExtra("path", userAgentUri);
				startActivity(intent);
				// Finishing removes sign-in from the back stack, so Back from MainActivity does
				// not return here.
				finish();
			}

			@Override
			public void onError(String msg) {
				Logger.dlog(TAG, "Sign-in failed: " + msg);
				pdSignin.dismiss();
				// The entered fields are left as they are for another try.
				tvMessage.setText(msg);
			}
		};
	}

	private void PromptSignup() {
		final View view = getLayoutInflater().inflate(R.layout.dialog_signup, null);
		final EditText etUsername = (EditText) view.findViewById(R.id.dialog_signup_editText1);
		final EditText etSignupEmail = (EditText) view.findViewById(R.id.dialog_signup_editText2);
		final EditText etSignupPassword = (EditText) view.findViewById(R.id.dialog_signup_editText3);

		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_signup_text_title)
			.setView(view)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String email = etSignupEmail.getText().toString();
					String username = etUsername.getText().toString();
					// The username fills both name arguments. No progress dialog covers sign-up.
					accountService.singup(email, etSignupPassword.getText().toString(), username, username,
						new AccountService.AccountServiceInterfaces.OnSignupListener() {
							@Override
							public void onSignup(int uid, String host, int port, String userAgentUri, String sub) {
								// The returned uid and connection details are not used; only the
								// e-mail is carried back into the sign-in form, not the password.
								tvMessage.setText("Account created. Please sign in.");
								etEmail.setText(email);
							}

							@Override
							public void onError(String msg) {
								tvMessage.setText(msg);
							}
						});
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}
}
