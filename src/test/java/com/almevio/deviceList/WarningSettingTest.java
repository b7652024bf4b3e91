package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.RadioButton;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import standin.CameraServer;

import org.junit.Test;

public class WarningSettingTest extends AppRun
{

	@Test
	public void showsTheCameraRuleAndApplySetsIt() throws Exception
	{
		System.setProperty("sat.oem", "H02");
		rulesOn(OptionSettingTest.open(logIn("demo", "demo1234"), "Garage"), cameras, GARAGE);
	}

	/** The alarm setting shows the camera's Off; Rule and Apply set it there, and it shows so again. */
	static void rulesOn(OptionSetting options, CameraServer cameras, String mac) throws Exception
	{
		WarningSetting warning = OptionSettingTest.openRow(options, 2, WarningSetting.class);
		waitLoaded();
		RadioButton rule = (RadioButton) warning.findViewById(R.id.radioRule);
		assertTrue(((RadioButton) warning.findViewById(R.id.radioOff)).isChecked());
		assertTrue(!rule.isChecked());

		rule.performClick();
		tap(warning.findViewById(R.id.buttonApply));
		assertEquals(warning.getString(R.string.success), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("on", cameras.setting(mac, "warning"));

		// the next time the screen opens, the camera reports Rule
		warning.finish();
		back(warning, options);
		WarningSetting again = OptionSettingTest.openRow(options, 2, WarningSetting.class);
		waitLoaded();
		assertTrue(((RadioButton) again.findViewById(R.id.radioRule)).isChecked());
		assertTrue(!((RadioButton) again.findViewById(R.id.radioOff)).isChecked());
		again.finish();
		back(again, options);
	}
}
