package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import standin.CameraServer;

import org.junit.Test;

public class DateTimeSettingTest extends AppRun
{
	/** Asia/Taipei and Asia/Tokyo in the app's table of time zones. */
	static final int TAIPEI = 45, TOKYO = 46;

	@Test
	public void showsTheCameraClockAndApplySendsNtpAndZone() throws Exception
	{
		System.setProperty("sat.oem", "H02");
		ntpOffInTokyo(OptionSettingTest.open(logIn("demo", "demo1234"), "Garage"), cameras, GARAGE, "TimeZone", String.valueOf(TOKYO));
	}

	/**
	 * The date and time screen shows the camera's clock, NTP on and Taipei; NTP off and Tokyo applied reach the
	 * camera (its setting key holds zone then) and the screen shows what the camera then reports.
	 */
	static void ntpOffInTokyo(OptionSetting options, CameraServer cameras, String mac, String key, String zone) throws Exception
	{
		DateTimeSetting dateTime = OptionSettingTest.openRow(options, 3, DateTimeSetting.class);
		waitLoaded();
		Spinner zones = (Spinner) dateTime.findViewById(R.id.spinnerTimeZone);
		Switch ntp = (Switch) dateTime.findViewById(R.id.switchAutoNtp);
		// The table has 57 entries. TAIPEI and TOKYO are indexes into it, so they must move if the
		// table changes.
		assertEquals(57, zones.getCount());
		assertEquals(TAIPEI, zones.getSelectedItemPosition());
		assertEquals("GMT+08, " + TimeZone.getTimeZone("Asia/Taipei").getDisplayName(), zones.getSelectedItem());
		assertTrue(ntp.isChecked());
		// The camera starts in Taipei, so its clock reads in GMT+8.
		showsNow(dateTime, "GMT+8");

		ntp.performClick();
		zones.setSelection(TOKYO);
		// Lets the spinner's posted selection work run before Apply reads the chosen zone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tap(dateTime.findViewById(R.id.buttonApply));
		assertEquals(dateTime.getString(R.string.success), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("off", cameras.setting(mac, "ntp"));
		assertEquals(zone, cameras.setting(mac, key));
		// After Apply the widgets show what the camera reports back, not only what was tapped.
		assertEquals(TOKYO, zones.getSelectedItemPosition());
		assertTrue(!ntp.isChecked());
		showsNow(dateTime, "GMT+9");
		dateTime.finish();
		back(dateTime, options);
	}

	/** The screen shows the camera's time as it is now in this zone (within a minute). */
	private static void showsNow(DateTimeSetting dateTime, String zone) throws Exception
	{
		assertEquals("Camera Date and Time", ((TextView) dateTime.findViewById(R.id.textViewDateTime)).getText().toString());
		// Locale.US keeps the digits and separators fixed whatever the default locale is.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		// A fixed GMT offset parses the shown time with no daylight-saving rules.
		format.setTimeZone(TimeZone.getTimeZone(zone));
		String shown = ((TextView) dateTime.findViewById(R.id.textViewDateTimeNow)).getText().toString();
		// A minute either way covers the camera's own clock and the time the test takes.
		assertTrue(shown, Math.abs(format.parse(shown).getTime() - System.currentTimeMillis()) < 60000);
	}
}
