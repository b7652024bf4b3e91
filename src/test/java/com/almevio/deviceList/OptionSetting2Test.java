package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The camera options of an OEM build for the Chicony camera: a session login, XML settings. */
public class OptionSetting2Test extends AppRun
{
	/** The first zones of GMT+8 and GMT+9 in the app's table of time zones: Asia/Chongqing, Asia/Tokyo. */
	private static final int CHONGQING = 42, TOKYO = 46;
	/**
	 * The default zone is JVM-wide, so it is saved here and put back after each test.
	 */
	private TimeZone phoneZone;

	@Before
	public void chiconyOem()
	{
		System.setProperty("sat.oem", "S02");
		// the phone is in New York, the camera in GMT+8
		phoneZone = TimeZone.getDefault();
		// New York differs from the camera's GMT+8, so the camera's time and the phone's time can
		// be told apart on screen.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void phoneZoneBack()
	{
		TimeZone.setDefault(phoneZone);
	}

	@Test
	public void dateTimeShowsTheCameraAndSetsItsZoneAndThePhoneTime() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		OptionSetting2 options = open(list);
		// Opening the options logs in to the camera exactly once.
		assertEquals(1, cameras.sessions(GARAGE));
		DateTimeSetting2 dateTime = openRow(options, 0, DateTimeSetting2.class);
		showsTime(dateTime, "GMT+8");
		Spinner zones = (Spinner) dateTime.findViewById(R.id.spinnerTimeZone);
		assertEquals(57, zones.getCount());
		// The camera gives only an offset, so the first zone of GMT+8 in the table is selected.
		assertEquals(CHONGQING, zones.getSelectedItemPosition());
		assertEquals("GMT+08, " + TimeZone.getTimeZone("Asia/Chongqing").getDisplayName(), zones.getSelectedItem());

		zones.setSelection(TOKYO);
		// Lets the spinner's selection work run before Apply reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(dateTime.getString(R.string.success), pressed(dateTime.findViewById(R.id.buttonApply)));
		// Tokyo is sent as its hour offset, "9".
		assertEquals("9", cameras.setting(GARAGE, "GMT"));

		// Sync sets the camera to the phone's wall clock, so the camera then reads New York time
		// even though its zone says GMT+9.
		assertEquals(dateTime.getString(R.string.success), pressed(dateTime.findViewById(R.id.buttonSyncTime)));
		showsTime(dateTime, "America/New_York");

		// leaving the options logs out; opened again, they show what the camera now holds
		dateTime.finish();
		back(dateTime, options);
		leaveOptions(options, list);
		options = open(list);
		dateTime = openRow(options, 0, DateTimeSetting2.class);
		showsTime(dateTime, "America/New_York");
		// The Tokyo choice came back from the camera, not from the screen that was left.
		assertEquals(TOKYO, ((Spinner) dateTime.findViewById(R.id.spinnerTimeZone)).getSelectedItemPosition());
		dateTime.finish();
		back(dateTime, options);
		leaveOptions(options, list);
	}

	@Test
	public void detectionsShowAndSetEnableAndSensitivityButNotWithoutCard() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		OptionSetting2 options = open(list);
		// The camera's factory settings are off and sensitivity 3 on a scale of 1 to 5.
		MotionDetectionSetting2 motion = openRow(options, 2, MotionDetectionSetting2.class);
		// the camera's factory settings: off, sensitivity 3 of 1 to 5
		assertEquals(Arrays.asList(false, 3), shown(motion));
		((Switch) motion.findViewById(R.id.switchEnable)).performClick();
		((SeekBar) motion.findViewById(R.id.seekBarSensitivity)).setProgress(4);
		assertEquals(motion.getString(R.string.success), pressed(motion.findViewById(R.id.buttonApply)));
		// The seek bar runs 0 to 4, one below the camera's value: progress 4 is sent as "5".
		assertEquals(Arrays.asList("on", "5"), Arrays.asList(cameras.setting(GARAGE, "motion"), cameras.setting(GARAGE, "motion_sensitivity")));
		motion.finish();
		back(motion, options);

		AudioDetectionSetting2 audio = openRow(options, 3, AudioDetectionSetting2.class);
		assertEquals(Arrays.asList(false, 3), shown(audio));
		((Switch) audio.findViewById(R.id.switchEnable)).performClick();
		((SeekBar) audio.findViewById(R.id.seekBarSensitivity)).setProgress(0);
		assertEquals(audio.getString(R.string.success), pressed(audio.findViewById(R.id.buttonApply)));
		// Progress 0 is sent as "1".
		assertEquals(Arrays.asList("on", "1"), Arrays.asList(cameras.setting(GARAGE, "audio"), cameras.setting(GARAGE, "audio_sensitivity")));
		audio.finish();
		back(audio, options);

		// the screen shows what was set; without its SD card the camera refuses to detect
		motion = openRow(options, 2, MotionDetectionSetting2.class);
		assertEquals(Arrays.asList(true, 5), shown(motion));
		// The card is taken out after the screen has loaded.
		sat.put("camera." + GARAGE + ".sdcard", "");
		((SeekBar) motion.findViewById(R.id.seekBarSensitivity)).setProgress(1);
		assertEquals(motion.getString(R.string.noSdCard), pressed(motion.findViewById(R.id.buttonApply)));
		// The refused change leaves the camera's value as it was.
		assertEquals("5", cameras.setting(GARAGE, "motion_sensitivity"));
		motion.finish();
		back(motion, options);
		leaveOptions(options, list);
	}

	@Test
	public void anUnreachableCameraShowsConnectFail() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		OptionSetting2 options = open(list);
		MotionDetectionSetting2 motion = openRow(options, 2, MotionDetectionSetting2.class);
		// the camera goes away: a setting it did not take is not shown as taken
		cameras.stop();
		((Switch) motion.findViewById(R.id.switchEnable)).performClick();
		// Applying with the camera stopped reports connectFail.
		assertEquals(motion.getString(R.string.connectFail), pressed(motion.findViewById(R.id.buttonApply)));
		motion.finish();
		back(motion, options);
		motion = openRow(options, 2, MotionDetectionSetting2.class);
		// Opened again, the screen shows the camera's unchanged factory state.
		assertEquals(Arrays.asList(false, 3), shown(motion));
		motion.finish();
		back(motion, options);
		options.finish();
		back(options, list);
		// The app's cookies clear even though the logout cannot reach the camera.
		waitUntil(() -> ChiconyOperation.getInstance().cookieStore == null);

		// opened again, the options cannot log in to it
		options = tapQuality(list, "Garage", OptionSetting2.class);
		// With the camera still stopped, no new session can be opened.
		assertEquals(options.getString(R.string.connectFail), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens Garage's options from its quality icon, once the camera's settings are read. */
	private static OptionSetting2 open(DeviceList list) throws Exception
	{
		OptionSetting2 options = tapQuality(list, "Garage", OptionSetting2.class);
		waitLoaded();
		return options;
	}

	/** Leaves the options: the app logs out of the camera. */
	private void leaveOptions(OptionSetting2 options, DeviceList list) throws Exception
	{
		options.finish();
		back(options, list);
		// Both the camera's session count and the app's cookies must clear before the next open.
		waitUntil(() -> cameras.sessions(GARAGE) == 0 && ChiconyOperation.getInstance().cookieStore == null);
	}

	private static <T extends Activity> T openRow(OptionSetting2 options, int row, Class<T> screen) throws Exception
	{
		tapRow(options.getListView(), row);
		return next(options, screen);
	}

	/** Taps the button and returns the message that follows, closing it. */
	private static String pressed(View button) throws Exception
	{
		tap(button);
		String message = dialogMessage();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	/** Whether the detection screen shows it on, and its sensitivity (1 to 5). */
	private static List<Object> shown(Activity detection)
	{
		// The seek bar's progress is 0 to 4. Adding 1 gives the camera's sensitivity.
		return Arrays.asList(((Switch) detection.findViewById(R.id.switchEnable)).isChecked(),
				((SeekBar) detection.findViewById(R.id.seekBarSensitivity)).getProgress() + 1);
	}

	/** The screen shows the time as it is now in this zone (hour:minute year/month/day), within a minute. */
	private static void showsTime(DateTimeSetting2 dateTime, String zone)
	{
		String shown = ((TextView) dateTime.findViewById(R.id.textViewDateTime)).getText().toString();
		String[] near = new String[2];
		// Tries now and one minute ago, so a minute rollover between the screen's reading and this
		// check still passes.
		for (int i = 0; i < 2; i++)
		{
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
			c.setTimeInMillis(System.currentTimeMillis() - i * 60000);
			// Fields are unpadded to match the screen. Calendar's month is 0-based, hence the plus
			// 1.
			near[i] = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + " " + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/"
					+ c.get(Calendar.DAY_OF_MONTH);
		}
		assertTrue(shown + " is not now in " + zone, Arrays.asList(near).contains(shown));
	}
}
