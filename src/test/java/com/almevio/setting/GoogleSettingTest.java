/*
 * Checks the Drive authorization screen, a WebView that loads an auto-login page for the logged-in
 * user. showPage from the base class fetches that page and hands its HTML to the screen's
 * JavaScript interface, after which the screen shows a success or failure dialog; pressing OK ends
 * the screen. The tests cover an account whose device entry receives a new cloud refresh id, an
 * account whose authorization fails, and an account without cameras that succeeds once the server
 * holds a Google address for it.
 */
package com.almevio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.almevio.deviceList.DeviceListStructure;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GoogleSettingTest extends AppRun
{
	@Test
	public void driveAuthorizationWaitsForTheNewRefreshId() throws Exception
	{
		GoogleSetting auth = openGoogleSetting("alice", "alice5678");
		// The entry at index 1 of the shared device list starts with an empty refresh id.
		assertEquals("", DeviceListStructure.deviceList.get(1).cloudRefreshId);
		showPage((WebView) shadowOf(auth).getContentView());
		assertEquals(auth.getString(R.string.googleAuthSuccess), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// The screen finishes only after the new refresh id has come in, so the finish is waited
		// for rather than asserted at once.
		waitUntil(() -> auth.isFinishing());
		assertEquals("alice@example.com", sat.get("account.alice.drive"));
		assertFalse(DeviceListStructure.deviceList.get(1).cloudRefreshId.equals(""));
	}

	@Test
	public void failedDriveAuthorizationIsTold() throws Exception
	{
		GoogleSetting auth = openGoogleSetting("bob", "bob2468");
		showPage((WebView) shadowOf(auth).getContentView());
		assertEquals(auth.getString(R.string.googleAuthFail), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(auth.isFinishing());
	}

	@Test
	public void driveAuthorizationOfAnAccountWithoutCamerasEnds() throws Exception
	{
		// With a Google address on the server this account's authorization succeeds, where the
		// test above without one fails.
		sat.put("account.bob.google", "bob@example.com");
		GoogleSetting auth = openGoogleSetting("bob", "bob2468");
		showPage((WebView) shadowOf(auth).getContentView());
		assertEquals(auth.getString(R.string.googleAuthSuccess), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(auth.isFinishing());
		assertEquals("bob@example.com", sat.get("account.bob.drive"));
	}

	/** Logs in, and starts the Drive authorization screen as the host starts an activity. */
	private static GoogleSetting openGoogleSetting(String user, String password) throws Exception
	{
		logIn(user, password);
		GoogleSetting auth = Robolectric.buildActivity(GoogleSetting.class).setup().get();
		String page = shadowOf((WebView) shadowOf(auth).getContentView()).getLastLoadedUrl();
		// The page must be the auto-login URL for this user on the OEM host, with a key parameter
		// after the user.
		assertTrue(page, page.startsWith("http://" + SVA200Activity.oemHost + "/auto_login.php?user=" + user + "&key="));
		return auth;
	}
}
