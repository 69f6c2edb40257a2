package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SigninTest extends CloudTestBase {

	@Test
	public void passwordSigninOpensCameraList() throws Exception {
		Intent intent = signInIntent(EMAIL, PASSWORD);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(EMAIL, intent.getStringExtra("email"));
		assertEquals("/ua", intent.getStringExtra("path"));

		MainActivity main = openMain(intent);
		ListView list = (ListView) main.findViewById(R.id.list_listView1);
		waitFor("the camera list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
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
		assertNull(shadowOf(signin).getNextStartedActivity());
	}
}
