/*
 * Checks the app's launch: the first activity is SVA200Activity with the login form's fields,
 * checkboxes and buttons, and a login to a server address that has no port still reaches the
 * device list.
 */
package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.almevio.deviceList.DeviceList;

import org.junit.Test;

public class LaunchTest extends AppRun
{
	@Test
	public void launcherShowsLoginScreen() throws Exception
	{
		Activity activity = launch();
		assertEquals(SVA200Activity.class, activity.getClass());
		assertNotNull((EditText) activity.findViewById(R.id.editName));
		assertNotNull((EditText) activity.findViewById(R.id.editPW));
		assertNotNull((CheckBox) activity.findViewById(R.id.cbRemember));
		assertNotNull((CheckBox) activity.findViewById(R.id.cbAuto));
		// The login button must also carry a label, not merely exist.
		assertFalse(((Button) activity.findViewById(R.id.buttonLogin)).getText().toString().isEmpty());
		assertNotNull((Button) activity.findViewById(R.id.buttonCreate));
		assertNotNull((Button) activity.findViewById(R.id.buttonOpenId));
	}

	@Test
	public void aServerAddressWithoutAPortIsReachedAtTheDefaultPort() throws Exception
	{
		// Set before launch() so the app starts with an address that has no port; the test passes
		// only if the login below still opens DeviceList.
		System.setProperty("sat.server", "127.0.0.1");
		Activity login = launch();
		typeLogin(login, "demo", "demo1234");
		next(login, DeviceList.class);
	}
}
