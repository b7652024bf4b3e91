/*
 * Checks the Account row of Settings after a Google sign-in, which opens a screen asking whether
 * to unlink the Google account. askUnlink signs in through the login screen's Google button,
 * answering the account chooser itself, then opens Settings and taps Account. OK clears the login
 * state and returns to the login screen; Cancel finishes the screen and keeps the login.
 */
package com.almevio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.almevio.deviceList.DeviceList;
import com.almevio.openId.GoogleOpenId;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class UnlinkGoogleTest extends AppRun
{
	/** Signs in with demo's Google account, opens Settings and taps Account; the question shows. */
	private static UnlinkGoogle askUnlink() throws Exception
	{
		Activity login = launch();
		login.findViewById(R.id.buttonOpenId).performClick();
		// The chooser is started for a result; its entry among plain starts is taken as well, so
		// next() then finds the device list, not the chooser.
		ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
		shadowOf(login).getNextStartedActivity();
		// Only the account name is returned here, while pickAccount also adds the account type.
		shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "demo@example.com"));
		Setting setting = openSettings(next(login, DeviceList.class));
		ListView list = setting.getListView();
		SettingTest.click(list, SettingTest.row(list, R.id.itemName, "Account"));
		UnlinkGoogle unlink = next(setting, UnlinkGoogle.class);
		// The question shows at once, as a dialog titled Message.
		assertEquals("Do you want to unlink current google account?", dialogMessage());
		assertEquals("Message", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		return unlink;
	}

	@Test
	public void okForgetsTheGoogleLoginAndLogsOutToTheLoginScreen() throws Exception
	{
		UnlinkGoogle unlink = askUnlink();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		SVA200Activity login = next(unlink, SVA200Activity.class);
		// OK clears the user name, the Google email and the P2P manager, so the base class's
		// teardown finds no P2P thread to stop.
		assertNull(SVA200Activity.getUserName());
		assertNull(GoogleOpenId.email);
		assertNull(DeviceList.p2pManager);
		// The login screen shows its Google sign-in button again.
		assertTrue(login.findViewById(R.id.buttonOpenId).isShown());
	}

	@Test
	public void cancelReturnsStillLoggedIn() throws Exception
	{
		UnlinkGoogle unlink = askUnlink();
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(unlink.isFinishing());
		// Cancel starts no activity, and the login stays as it was.
		assertNull(shadowOf(unlink).getNextStartedActivity());
		assertEquals("demo", SVA200Activity.getUserName());
		assertEquals("demo@example.com", GoogleOpenId.email);
	}
}
