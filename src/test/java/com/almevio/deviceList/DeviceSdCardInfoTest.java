package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.almevio.sva201.AppRun;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DeviceSdCardInfoTest extends AppRun
{

	@Test
	public void showsTheCardInHumanUnitsOrThatThereIsNone() throws Exception
	{
		System.setProperty("sat.oem", "H02");
		// The card shown next is 3800000 KB with 700000 KB used: 700000 / 1024 = 683.6 MiB used,
		// and 3100000 / 1048576 = 3.0 GiB free.
		OptionSetting options = OptionSettingTest.open(logIn("demo", "demo1234"), "Garage");
		// 3800000 KB, of which 3100000 KB free
		DeviceSdCardInfo sdCard = showsCard(options, "3.6 GiB", "683.6 MiB / 3.0 GiB");

		// the card is taken out of the camera; the screen asks again when it shows again
		sat.put("camera." + GARAGE + ".sdcard", "");
		leave(sdCard);
		synchronized (cameras) // the camera answers slowly: meanwhile the host lays the screen out again
		{
			// Holding the cameras' lock keeps the reply back, so the checks below run before any
			// answer arrives.
			comeBack(sdCard);
			// The screen drops its old data as soon as it asks again.
			waitUntil(() -> sdCard.list.isEmpty());
			sdCard.getListView().requestLayout();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// and it still shows the rows it showed
			assertEquals(3, sdCard.getListView().getChildCount());
		}
		// Once the lock is released the reply lands.
		waitLoaded();
		// An empty card value reads as no card, with blank sizes.
		assertEquals(Arrays.asList("SD Card: Not inserted", "Total capacity: ", "Used / free: "), rows(sdCard));
	}

	/** Opens the SD card row of the options, which shows a card with this capacity and use; returns that screen. */
	static DeviceSdCardInfo showsCard(OptionSetting options, String total, String usedFree) throws Exception
	{
		DeviceSdCardInfo sdCard = OptionSettingTest.openRow(options, 1, DeviceSdCardInfo.class);
		waitLoaded();
		assertEquals(Arrays.asList("SD Card: Inserted", "Total capacity: " + total, "Used / free: " + usedFree), rows(sdCard));
		return sdCard;
	}

	/** Each row as "title: content". */
	static List<String> rows(DeviceSdCardInfo sdCard)
	{
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = sdCard.getListAdapter();
		// Before loading the adapter is null, which gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, sdCard.getListView());
			// Each row is a two-line item: text1 is the title and text2 the content.
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + ": " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}
}
