/*
 * Checks the notification switch of Settings: unticking removes this device's push registration
 * from the server and stores false in the app's preferences, and ticking registers again. pref
 * reads that stored flag; open reaches the screen from the camera list's menu; apply sets the box,
 * presses Apply and expects the screen to finish. One test registers through c2dm, answered by the
 * base class's c2dmRegister; the other switches to JPush and checks that push stops and resumes.
 */
package com.almevio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.almevio.deviceList.DeviceList;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

public class NotificationSettingTest extends AppRun
{
	static boolean pref()
	{
		// Default true: with nothing stored, notifications count as on.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getBoolean("notification", true);
	}

	/** Settings from the camera list's menu, then its notification row. */
	static NotificationSetting open(DeviceList list) throws Exception
	{
		Setting setting = openSettings(list);
		ListView rows = setting.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			// Rows are matched on the itemName value of the adapter's HashMap item, not on a row
			// view.
			if (((HashMap<?, ?>) rows.getAdapter().getItem(i)).get("itemName").equals(list.getString(R.string.noticeSetting)))
				shadowOf(rows).performItemClick(i);
		}
		return next(setting, NotificationSetting.class);
	}

	static void apply(NotificationSetting screen, boolean on)
	{
		((CheckBox) screen.findViewById(R.id.checkBoxNotification)).setChecked(on);
		((Button) screen.findViewById(R.id.buttonApply)).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void untickUnregistersAndTickRegistersAgain() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		// The app asks c2dm to register after login; answering gives the server a registration for
		// this device id.
		c2dmRegister();
		waitUntil(() -> sat.pushRegistrations().containsKey(DEVICE_ID));

		NotificationSetting screen = open(list);
		assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxNotification)).isChecked());
		apply(screen, false);
		waitUntil(() -> !sat.pushRegistrations().containsKey(DEVICE_ID));
		// The last call the server logged carries unreg, so the entry went through an
		// unregistration.
		assertTrue(sat.pushLog().get(sat.pushLog().size() - 1).containsKey("unreg"));
		assertFalse(pref());

		screen = open(list);
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxNotification)).isChecked());
		apply(screen, true);
		// Ticking the box sends a new REGISTER, and the server must hold the id given in answer to
		// it.
		String id = c2dmRegister();
		waitUntil(() -> sat.pushRegistrations().containsKey(DEVICE_ID));
		assertEquals(id, sat.pushRegistrations().get(DEVICE_ID).get("rid"));
		assertTrue(pref());
	}

	@Test
	public void jpushBuildStopsAndResumesPush() throws Exception
	{
		Activity login = launch();
		// Set after launch and before login, so the login's push setup takes the JPush path and no
		// c2dm answer is needed.
		SVA200Activity.notificationType = "jpush"; // what onCreate reads from a build whose notificationType is jpush
		typeLogin(login, "demo", "demo1234");
		DeviceList list = next(login, DeviceList.class);
		waitUntil(() -> sat.pushRegistrations().containsKey(DEVICE_ID));

		apply(open(list), false);
		// Unticking must both remove the registration and stop JPush.
		waitUntil(() -> !sat.pushRegistrations().containsKey(DEVICE_ID) && JPushInterface.isPushStopped(list));

		apply(open(list), true);
		waitUntil(() -> sat.pushRegistrations().containsKey(DEVICE_ID));
		assertFalse(JPushInterface.isPushStopped(list));
		// The new registration is marked as coming through jpush.
		assertEquals("jpush", sat.pushRegistrations().get(DEVICE_ID).get("notification_type"));
	}
}
