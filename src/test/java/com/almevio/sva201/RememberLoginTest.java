package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.almevio.deviceList.DeviceList;

import org.junit.Test;

public class RememberLoginTest extends AppRun
{
	@Test
	public void rememberedAccountLogsInByItselfUntilRememberIsUnticked() throws Exception
	{
		Activity first = launch();
		((CheckBox) first.findViewById(R.id.cbAuto)).performClick();
		assertTrue(((CheckBox) first.findViewById(R.id.cbRemember)).isChecked());
		typeLogin(first, "demo", "demo1234");
		next(first, DeviceList.class);
		leave(first);

		// the next launch shows the account and logs in by itself
		Activity second = launch();
		assertEquals("demo", ((EditText) second.findViewById(R.id.editName)).getText().toString());
		assertEquals("demo1234", ((EditText) second.findViewById(R.id.editPW)).getText().toString());
		next(second, DeviceList.class);

		// unticking Remember also unticks Auto login; the login after it forgets the account
		((CheckBox) second.findViewById(R.id.cbRemember)).performClick();
		assertFalse(((CheckBox) second.findViewById(R.id.cbAuto)).isChecked());
		// This login runs with Remember unticked, and that is what makes the app forget the
		// account.
		tap(second.findViewById(R.id.buttonLogin));
		next(second, DeviceList.class);
		leave(second);

		Activity third = launch();
		assertEquals("", ((EditText) third.findViewById(R.id.editName)).getText().toString());
		assertEquals("", ((EditText) third.findViewById(R.id.editPW)).getText().toString());
		assertFalse(((CheckBox) third.findViewById(R.id.cbRemember)).isChecked());
		assertFalse(((CheckBox) third.findViewById(R.id.cbAuto)).isChecked());
		// time enough for a login to reach the device list, had one started
		Thread.sleep(2000);
		waitUntil(() -> true);
		// No activity was started: no login began.
		assertNull(shadowOf(third).getNextStartedActivity());
	}
}
