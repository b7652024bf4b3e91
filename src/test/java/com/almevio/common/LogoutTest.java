/*
 * Checks that going back from the device list stops the P2P manager and clears its static
 * reference. It also checks that the login screen comes back with the name and the cbAuto tick
 * kept, and that it starts no login of its own.
 */
package com.almevio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.almevio.deviceList.DeviceList;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import org.junit.Test;

public class LogoutTest extends AppRun
{
	@Test
	public void logoutStopsP2pAndReturnsToLoginWithoutLoggingIn() throws Exception
	{
		Activity login = launch();
		((CheckBox) login.findViewById(R.id.cbAuto)).performClick();
		typeLogin(login, "demo", "demo1234");
		DeviceList list = next(login, DeviceList.class);
		leave(login);
		// This reference is kept before going back because going back sets the static field to
		// null, and the stopped state is read from it afterwards.
		P2pManager p2p = DeviceList.p2pManager;
		waitUntil(() -> p2p.isAlive());

		list.onBackPressed();
		Activity again = next(list, SVA200Activity.class);
		assertNull(DeviceList.p2pManager);
		assertTrue(p2p.getStopped());
		assertEquals("demo", ((EditText) again.findViewById(R.id.editName)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.cbAuto)).isChecked());
		// time enough for a login to reach the device list, had one started
		Thread.sleep(2000);
		waitUntil(() -> true);
		assertNull(shadowOf(again).getNextStartedActivity());
		assertFalse(again.isFinishing());
	}
}
