package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Switch;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import standin.CameraServer;

import org.junit.Test;

public class SystemSettingTest extends AppRun
{

	@Test
	public void rebootsAfterConfirmationAndFlips() throws Exception
	{
		System.setProperty("sat.oem", "H02");
		rebootAndFlip(OptionSettingTest.open(logIn("demo", "demo1234"), "Garage"), cameras, GARAGE);
	}

	/** Reboot is asked first and done on OK only; the flip switch shows the camera's and sets it. */
	static void rebootAndFlip(OptionSetting options, CameraServer cameras, String mac) throws Exception
	{
		SystemSetting system = OptionSettingTest.openRow(options, 4, SystemSetting.class);
		waitLoaded();
		ListView rows = system.getListView();
		assertEquals(system.getString(R.string.rebootCamera), dialogAfterTapping(rows, 0));
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0", cameras.setting(mac, "reboots"));
		assertEquals(system.getString(R.string.rebootCamera), dialogAfterTapping(rows, 0));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(system.getString(R.string.success), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", cameras.setting(mac, "reboots"));

		Switch flip = OptionSettingTest.switchOf(rows, 1);
		assertTrue(!flip.isChecked());
		tap(flip);
		assertEquals(system.getString(R.string.success), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("on", cameras.setting(mac, "flip"));
		assertTrue(OptionSettingTest.switchOf(rows, 1).isChecked());
		system.finish();
		back(system, options);

		// the next time the screen opens, the camera reports the image flipped
		SystemSetting again = OptionSettingTest.openRow(options, 4, SystemSetting.class);
		waitLoaded();
		assertTrue(OptionSettingTest.switchOf(again.getListView(), 1).isChecked());
		again.finish();
		back(again, options);
	}

	private static String dialogAfterTapping(ListView rows, int row) throws Exception
	{
		tapRow(rows, row);
		return dialogMessage();
	}
}
