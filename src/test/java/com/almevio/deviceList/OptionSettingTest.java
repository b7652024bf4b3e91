package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CameraServer;

import org.junit.Test;

public class OptionSettingTest extends AppRun
{
	/** Rows of the OSD, motion detection and scheduled recording switches. */
	static final int OSD = 6, MOTION = 7, RECORDING = 8;

	@Test
	public void switchesShowTheCameraAndSetIt() throws Exception
	{
		System.setProperty("sat.oem", "H02");
		switchesShowAndSet(logIn("demo", "demo1234"), "Garage", cameras, GARAGE);
	}

	/**
	 * The camera's options show its switches, motion detection is switched on there and shows so the next
	 * time the options open; returns the options then open.
	 */
	static OptionSetting switchesShowAndSet(DeviceList list, String camera, CameraServer cameras, String mac) throws Exception
	{
		OptionSetting options = open(list, camera);
		// the camera's factory settings: OSD on, motion detection and scheduled recording off
		assertEquals(Arrays.asList(true, false, false), switches(options));

		assertEquals(options.getString(R.string.success), toggle(options, MOTION));
		assertEquals("on", cameras.setting(mac, "motion"));
		assertEquals(Arrays.asList(true, true, false), switches(options));

		options.finish();
		back(options, list);
		OptionSetting again = open(list, camera);
		assertEquals(Arrays.asList(true, true, false), switches(again));
		return again;
	}

	@Test
	public void anUnreachableCameraShowsConnectFail() throws Exception
	{
		System.setProperty("sat.oem", "H03");
		DeviceList list = logIn("demo", "demo1234");
		waitUntil(() -> DeviceList.p2pManager != null && DeviceList.p2pManager.getConnectionStatus("A01R3T6W9Y2B"));
		// the tunnel is up, the camera behind it has gone
		cameras.stop();
		OptionSetting options = tapQuality(list, "Garage", OptionSetting.class);
		assertEquals(options.getString(R.string.connectFail), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		// a switch the camera did not take goes back
		assertEquals(Arrays.asList(false, false, false), switches(options));
		assertEquals(options.getString(R.string.connectFail), toggle(options, OSD));
		assertEquals(Arrays.asList(false, false, false), switches(options));
	}

	@Test
	public void rowsKeepTheirSwitchOrImageWhenScrolled() throws Exception
	{
		System.setProperty("sat.oem", "H02");
		ListView rows = open(logIn("demo", "demo1234"), "Garage").getListView();
		// the user drags the list to its end and back: rows that leave the screen make those that come in
		for (int dy : new int[] { 1, -1 })
		{
			for (int i = 0; i < rows.getCount(); i++)
			{
				rows.scrollListBy(dy * rows.getChildAt(0).getHeight() / 2);
				shadowOf(Looper.getMainLooper()).idle();
			}
			for (int i = 0; i < rows.getChildCount(); i++)
			{
				boolean isSwitch = rows.getFirstVisiblePosition() + i >= OSD;
				View row = rows.getChildAt(i);
				assertEquals("row " + (rows.getFirstVisiblePosition() + i), Arrays.asList(isSwitch ? View.GONE : View.VISIBLE, isSwitch ? View.VISIBLE : View.GONE),
						Arrays.asList(row.findViewById(R.id.itemImage).getVisibility(), row.findViewById(R.id.itemSwitch).getVisibility()));
			}
		}
	}

	@Test
	public void optionsOpenedWithoutACameraStillOpenTheirScreens() throws Exception
	{
		System.setProperty("sat.oem", "H02");
		DeviceList list = logIn("demo", "demo1234");
		waitUntil(() -> !P2pManager.p2pDataList.isEmpty());
		list.startActivity(new Intent(list, OptionSetting.class));
		OptionSetting options = next(list, OptionSetting.class);
		assertEquals(options.getString(R.string.connectFail), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> options.getListView().getAdapter() != null);
		openRow(options, 5, QualitySetting.class);
	}

	/** Opens the camera's options from its row's quality icon, once they show. */
	static OptionSetting open(DeviceList list, String camera) throws Exception
	{
		OptionSetting options = tapQuality(list, camera, OptionSetting.class);
		waitUntil(() -> options.getListView().getAdapter() != null);
		return options;
	}

	/** Taps a row of the options and returns the screen it opens. */
	static <T extends Activity> T openRow(OptionSetting options, int row, Class<T> screen) throws Exception
	{
		options.getListView().setSelection(row);
		tapRow(options.getListView(), row);
		return next(options, screen);
	}

	/** The OSD, motion detection and scheduled recording switches as the list shows them. */
	static List<Boolean> switches(OptionSetting options)
	{
		List<Boolean> on = new ArrayList<Boolean>();
		for (int row : new int[] { OSD, MOTION, RECORDING })
			on.add(switchOf(options.getListView(), row).isChecked());
		return on;
	}

	/** Taps the switch of the row as a user would and returns the message that follows, closing it. */
	static String toggle(OptionSetting options, int row) throws Exception
	{
		tap(switchOf(options.getListView(), row));
		String message = dialogMessage();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	/** The switch of a row, scrolled onto the screen; it must be shown. */
	static Switch switchOf(ListView list, int row)
	{
		list.setSelection(row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Switch shown = (Switch) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.itemSwitch);
		assertEquals("switch of row " + row + " shown", View.VISIBLE, shown.getVisibility());
		return shown;
	}
}
