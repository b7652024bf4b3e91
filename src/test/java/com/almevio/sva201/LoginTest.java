/*
 * Logs in through the login screen and checks the outcome: the device list's rows, the server's
 * record of the last login, an account whose name has a space, and the dialog shown for each kind
 * of failure. rows() builds every row from the list's adapter, so its text covers all rows, not
 * only those on screen.
 */
package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;

import org.junit.Test;

public class LoginTest extends AppRun
{
	/** The device list's rows as "name" or "name: status", joined by '|'. */
	public static String rows(DeviceList list)
	{
		ListView rows = list.getListView();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			// No recycled view is passed, so each call builds the row afresh.
			View row = rows.getAdapter().getView(i, null, rows);
			TextView status = (TextView) row.findViewById(R.id.ItemWinStatus);
			text.append(i == 0 ? "" : "|").append(((TextView) row.findViewById(R.id.ItemWinName)).getText());
			// A row whose status is hidden adds only its name: "Add Camera" and then Back Yard,
			// which is Offline, give "Add Camera|Back Yard: Offline".
			if (status.getVisibility() == View.VISIBLE)
				text.append(": ").append(status.getText());
		}
		return text.toString();
	}

	@Test
	public void loginShowsTheAccountsCameras() throws Exception
	{
		Activity login = launch();
		// Name and password are padded with spaces; the checks below pass only if this login still
		// succeeds.
		typeLogin(login, " demo ", " demo1234 ");
		DeviceList list = next(login, DeviceList.class);
		waitUntil(() -> list.getListView().getAdapter().getCount() > 1);
		String rows = rows(list);
		System.out.println(rows);
		// An online camera may still show Connecting when it is read, so both are accepted; Back
		// Yard must be Offline.
		assertTrue(rows, rows.matches("Add Camera\\|Back Yard: Offline\\|Front Door: (Connecting|Online)\\|Garage: (Connecting|Online)"
				+ "\\|Shared Camera\\|Lobby: (Connecting|Online)"));
		// The server records the login on its own schedule, so the test waits for the entry before
		// comparing it.
		waitUntil(() -> sat.get("account.demo.last_login") != null);
		assertEquals("Android ", sat.get("account.demo.last_login"));
	}

	@Test
	public void aNameWithASpaceGetsItsOwnAndSharedCameras() throws Exception
	{
		// an account made on the server's site, with a camera of its own and alice's Lobby shared with it
		sat.put("account.Jo Ann.pwd", "joann246");
		sat.put("camera.0011223344A5.owner", "Jo Ann");
		sat.put("camera." + LOBBY + ".shared", "demo,Jo Ann");
		Activity login = launch();
		typeLogin(login, "Jo Ann", "joann246");
		String rows = rows(next(login, DeviceList.class));
		assertTrue(rows, rows.matches("Add Camera\\|New Camera: (Connecting|Online)\\|Shared Camera\\|Lobby: (Connecting|Online)"));
	}

	@Test
	public void loginErrorsShowTheirMessages() throws Exception
	{
		Activity login = launch();
		typeLogin(login, "demo", "wrong99");
		assertEquals(login.getString(R.string.loginFail), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		Thread.sleep(1100);
		// An empty password gives the confirmAccount message, not loginFail.
		typeLogin(login, "demo", "");
		assertEquals(login.getString(R.string.confirmAccount), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		// With the server stopped, even the right password ends in connectFail.
		sat.stop();
		Thread.sleep(1100);
		typeLogin(login, "demo", "demo1234");
		assertEquals(login.getString(R.string.connectFail), dialogMessage());
	}
}
