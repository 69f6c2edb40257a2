/*
 * Covers the ways into the app from SigninActivity against the local cloud. These are password
 * sign-in, a wrong password, the Facebook popup (cancelled, then completed with an e-mail), and
 * sign-up followed by signing in with the new account. Results are read from the sign-in screen's
 * message text, the activity it starts, and the accounts and sessions the cloud describes.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SigninTest extends CloudTestBase {

	@Test
	public void passwordSigninOpensCameraList() throws Exception {
		Intent intent = signInIntent(EMAIL, PASSWORD);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(EMAIL, intent.getStringExtra("email"));
		// MainActivity is opened with the e-mail and a path extra; here the path is /ua.
		assertEquals("/ua", intent.getStringExtra("path"));

		MainActivity main = openMain(intent);
		ListView list = (ListView) main.findViewById(R.id.list_listView1);
		waitFor("the camera list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The second dialog shown is the connecting progress dialog. By the time the list holds
		// its camera, it must have been dismissed.
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals("Connecting…", shadowOf(connecting).getMessage().toString());
		assertFalse(connecting.isShowing());
		assertEquals(1, cloud.describe().getInt("sessions"));
	}

	@Test
	public void wrongPasswordStaysOnSignin() throws Exception {
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
		View root = signin.getWindow().getDecorView();
		type(root, R.id.signin_editText1, EMAIL);
		type(root, R.id.signin_editText2, "wrong");
		root.findViewById(R.id.signin_button1).performClick();
		TextView message = (TextView) root.findViewById(R.id.signin_textView1);
		waitFor("the error", () -> message.getText().length() > 0);
		// A wrong password leaves an error in the message text and starts no activity.
		assertNull(shadowOf(signin).getNextStartedActivity());
	}

	@Test
	public void facebookSigninThroughPopup() throws Exception {
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
		TextView message = (TextView) signin.findViewById(R.id.signin_textView1);
		signin.findViewById(R.id.signin_imageView1).performClick();
		waitFor("the sign-in popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancelling the popup writes this message on the sign-in screen.
		waitFor("the cancellation", () -> message.getText().toString().equals("Process is cancelled."));

		// Holding the cancelled dialog lets the next wait match only a newly shown popup.
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		signin.findViewById(R.id.signin_imageView1).performClick();
		waitFor("the sign-in popup", () -> ShadowAlertDialog.getLatestAlertDialog() != cancelled);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(popup).getView()).setText("fan@example.com");
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent[] started = new Intent[1];
		waitFor("MainActivity to start", () -> (started[0] = shadowOf(signin).getNextStartedActivity()) != null);
		openMain(started[0]);
		// The Facebook sign-in adds a second account with the popup's e-mail, already signed in.
		JSONObject account = cloud.describe().getJSONArray("accounts").getJSONObject(1);
		assertEquals("fan@example.com", account.getString("email"));
		assertEquals(true, account.getBoolean("signedIn"));
	}

	@Test
	public void createdAccountSignsIn() throws Exception {
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
		TextView message = (TextView) signin.findViewById(R.id.signin_textView1);
		signup(signin, EMAIL);
		// Signing up with the demo e-mail is refused, since that account already exists.
		waitFor("the refusal", () -> message.getText().toString().equals("This e-mail is already registered."));

		signup(signin, "new@example.com");
		waitFor("the new account", () -> message.getText().toString().startsWith("Account created"));
		// After sign-up, the e-mail field holds the new address, and the password from signup
		// signs that account in.
		assertEquals("new@example.com", ((EditText) signin.findViewById(R.id.signin_editText1)).getText().toString());
		assertEquals(MainActivity.class.getName(), signInIntent("new@example.com", "secret1").getComponent().getClassName());
	}

	/**
	 * Opens the sign-up dialog and fills in the name, the given e-mail and the password secret1,
	 * then confirms.
	 */
	private void signup(SigninActivity signin, String email) {
		signin.findViewById(R.id.signin_button2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = shadowOf(dialog).getView();
		type(form, R.id.dialog_signup_editText1, "newbie");
		type(form, R.id.dialog_signup_editText2, email);
		type(form, R.id.dialog_signup_editText3, "secret1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
