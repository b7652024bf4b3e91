/*
 * Checks the Settings list: its rows in order, the firmware badge on its Firmware Update row and
 * the screen each row opens, plus the Version screen and the Contact Us mail. row and click are
 * shared with the other Settings tests: row polls until a row shows a given text, and click
 * delivers an item click at that row's position. Robolectric only records each started intent, so
 * the first test can click every row in turn on the same Settings activity and read the intents
 * one by one.
 */
package com.almevio.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class SettingTest extends AppRun
{
	@Before
	public void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The row of the list whose view with this id shows this text, once the list shows it. */
	static View row(ListView list, int id, String text) throws InterruptedException
	{
		// A one-element array lets the polling lambda hand the found row back out.
		View[] found = new View[1];
		waitUntil(() -> {
			// Stops at the first match; rowAt scrolls to each row, so rows off the screen are
			// found too.
			for (int i = 0; i < list.getCount() && found[0] == null; i++)
			{
				if (((TextView) rowAt(list, i).findViewById(id)).getText().toString().equals(text))
					found[0] = rowAt(list, i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void click(ListView list, View row)
	{
		// The position comes from the view itself, so it stays right even if the list has scrolled
		// since row found it.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void menuShowsItsRowsWithTheFirmwareBadgeAndEachOpensItsScreen() throws Exception
	{
		Setting setting = openSettings(logIn("demo", "demo1234"));
		ListView list = setting.getListView();
		// two cameras of demo's have newer firmware (Front Door, Back Yard); Garage has the latest
		waitUntil(() -> ((TextView) rowAt(list, 3).findViewById(R.id.updateNumber)).getText().toString().equals("2"));

		String[] names = {"Account", "Google Account", "Notifications", "Firmware Update", "Version", "Contact Us", "Feedback"};
		// Parallel to names: null marks Contact Us, which sends a mail intent rather than opening
		// one of the app's screens.
		Class<?>[] screens = {SatSetting.class, GoogleInfo.class, NotificationSetting.class, FirmwareUpdate.class, VersionInfo.class, null, Feedback.class};
		String[] shown = new String[list.getCount()];
		for (int i = 0; i < list.getCount(); i++)
		{
			View row = rowAt(list, i);
			shown[i] = ((TextView) row.findViewById(R.id.itemName)).getText().toString();
			// Only the Firmware Update row at position 3 shows its badge; every other row hides
			// it.
			assertEquals(shown[i], i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.updateNumber).getVisibility());
			click(list, row);
			// Each click's intent is taken off the list at once, so the next pass reads its own
			// row's.
			Intent started = shadowOf(setting).getNextStartedActivity();
			// The row's name is the assertion message, so a failure names the row.
			assertEquals(shown[i], screens[i] == null ? Intent.ACTION_SEND : screens[i].getName(),
					screens[i] == null ? started.getAction() : started.getComponent().getClassName());
		}
		// The order is checked last, once every row has been clicked.
		assertArrayEquals(names, shown);
	}

	@Test
	public void versionShowsTheAppVersion() throws Exception
	{
		Setting setting = openSettings(logIn("demo", "demo1234"));
		ListView list = setting.getListView();
		click(list, row(list, R.id.itemName, "Version"));
		VersionInfo version = next(setting, VersionInfo.class);
		assertEquals("Version: 1.1.15", ((TextView) version.findViewById(R.id.textViewVersion)).getText().toString());
	}

	@Test
	public void contactUsWritesAMailToSupport() throws Exception
	{
		Setting setting = openSettings(logIn("demo", "demo1234"));
		ListView list = setting.getListView();
		click(list, row(list, R.id.itemName, "Contact Us"));
		Intent mail = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail has type plain/text and is addressed to the support address alone.
		assertEquals("plain/text", mail.getType());
		assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
