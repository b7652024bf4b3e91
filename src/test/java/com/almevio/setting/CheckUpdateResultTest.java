package com.almevio.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CheckUpdateResultTest extends AppRun
{
	/** The number the Settings list shows on its firmware update row; "" when none. */
	static String firmwareBadge(Setting setting)
	{
		ListView rows = setting.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			if (((HashMap<?, ?>) rows.getAdapter().getItem(i)).get("itemName").equals(setting.getString(R.string.firmwareUpdate)))
			{
				TextView number = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.updateNumber);
				return number.getVisibility() == View.VISIBLE ? number.getText().toString() : "";
			}
		}
		throw new AssertionError("no firmware update row");
	}

	@Test
	public void firmwareFinishedPushRechecksTheCamera() throws Exception
	{
		InfoSystem.infoSystemTime = 0L; // as in a new process: Robolectric keeps the app's statics between tests
		Activity login = launch();
		typeLogin(login, "demo", "demo1234");
		DeviceList list = next(login, DeviceList.class);
		pickMenu(list, R.string.setting);
		ActivityController<Setting> setting = Robolectric.buildActivity(Setting.class, shadowOf(list).getNextStartedActivity()).setup();
		// the server proposes 2.1.4 for Front Door (at 2.0.7) and 1.0.9 for Garage (at 1.0.9)
		waitUntil(() -> firmwareBadge(setting.get()).equals("2"));

		push("FWFN", "0011223344A1", "demo", "Firmware update finished");
		push("FWFN", "0011223344A2", "demo", "Firmware update finished");
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof InfoSystem.CheckUpdateResult)
				thread.join();
		}
		setting.pause().resume();
		assertEquals("1", firmwareBadge(setting.get()));
	}
}
