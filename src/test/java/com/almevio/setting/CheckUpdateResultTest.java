package com.almevio.setting;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.util.HashMap;

import org.junit.Test;

/**
 * A firmware-finished push makes the app check that camera again. The Settings badge then counts
 * only the cameras still behind the firmware the server proposes.
 */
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
		Setting setting = openSettings(logIn("demo", "demo1234"));
		// the server proposes 2.1.4 for Front Door (at 2.0.7) and 1.0.9 for Back Yard (at 1.0.5); Garage has 1.0.9
		waitUntil(() -> firmwareBadge(setting).equals("2"));

		// Front Door has installed 2.1.4 and told the server; Back Yard is still at 1.0.5
		sat.put("camera.0011223344A1.device_models_version", "2.1.4");
		// Both pushes are needed. Front Door now reports 2.1.4, but Back Yard, pushed too, still
		// reports 1.0.5, so the badge goes from 2 to 1 and not to 0.
		push("FWFN", FRONT_DOOR, "demo", "Firmware update finished");
		push("FWFN", "0011223344A3", "demo", "Firmware update finished");
		// This waits out every recheck thread the pushes started. getAllStackTraces lists only
		// live threads, so a recheck that has already ended is simply not joined.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof InfoSystem.CheckUpdateResult)
				thread.join();
		}
		leave(setting);
		comeBack(setting);
		assertEquals("1", firmwareBadge(setting));
	}
}
