/*
 * Tests the Google sign-in button. A known Google account must lead to a device list logged in as
 * its linked account, with loginType googleLogin. A cancelled picker must send nothing, and a
 * refused token must be retried only once. Both failures must leave the login screen and its typed
 * fields as they were, so a normal login with loginType satLogin still works.
 */
package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.almevio.deviceList.DeviceList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GoogleLoginTest extends AppRun
{
	@Test
	public void googleAccountLogsInToItsSatAccount() throws Exception
	{
		Activity login = launch();
		((Button) login.findViewById(R.id.buttonOpenId)).performClick();
		// The chosen Google account maps to the account "demo" with password demo1234, as the
		// assertions below show.
		pickAccount(login, "demo@example.com");
		next(login, DeviceList.class);
		assertEquals(SVA200Activity.googleLogin, SVA200Activity.loginType);
		assertEquals("demo", SVA200Activity.getUserName());
		assertEquals("demo1234", SVA200Activity.getPassword());
	}

	@Test
	public void cancelledOrRefusedGoogleSignInLeavesTheLoginScreen() throws Exception
	{
		Activity login = launch();
		EditText name = (EditText) login.findViewById(R.id.editName);
		EditText password = (EditText) login.findViewById(R.id.editPW);
		name.setText("demo");
		password.setText("demo1234");

		((Button) login.findViewById(R.id.buttonOpenId)).performClick();
		// A null account means the picker was cancelled, so no request may reach
		// /google_oauth.php.
		pickAccount(login, null);
		assertEquals(0, sat.requests("/google_oauth.php"));

		// a token Google's side does not know: "Invalid Credentials", the token is cleared and asked for once more
		tap(login.findViewById(R.id.buttonOpenId));
		pickAccount(login, "nobody@example.com");
		waitUntil(() -> sat.requests("/google_oauth.php") == 2);
		// After the pause the count is checked again, so a retry loop would show up as a third
		// request.
		Thread.sleep(2000); // time for a third request, which must not come
		waitUntil(() -> true);
		assertEquals(2, sat.requests("/google_oauth.php"));
		// No activity was started and no dialog is left showing after the refusal.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("demo", name.getText().toString());
		assertEquals("demo1234", password.getText().toString());

		// the login screen logs in with what is typed, not as Google
		((Button) login.findViewById(R.id.buttonLogin)).performClick();
		next(login, DeviceList.class);
		assertEquals(SVA200Activity.satLogin, SVA200Activity.loginType);
		assertEquals("demo", SVA200Activity.getUserName());
	}
}
