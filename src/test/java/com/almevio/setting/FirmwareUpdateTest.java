/*
 * Checks the Firmware Update screen, opened from Settings: which of an account's cameras it lists,
 * each row's button state, the line sent to a camera's control port on update, and how the saved
 * list expires. openFirmwareUpdate waits for the Settings badge to show an expected count before
 * opening, and keeps the controller in screen so closeScreen can end it. rows polls until the list
 * shows the expected names, because the screen refreshes its list in the background. The expiry
 * test edits the saved JSON file between openings to move its times into the past.
 */
package com.almevio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class FirmwareUpdateTest extends AppRun
{
	/**
	 * The exact line Front Door's control port should receive: an update command, the proposed
	 * version and the firmware file's URL.
	 */
	private static final String FRONT_DOOR_UPDATE = "update,2.1.4,http://firmware.invalid/ZV-2100-2.1.4.bin";

	/**
	 * Controller of the Firmware Update screen opened last; null once closeScreen has ended it.
	 */
	private ActivityController<FirmwareUpdate> screen;

	@Before
	public void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void closeScreen()
	{
		// Runs the screen through pause, stop and destroy in that order, as the host would, so its
		// background refresh ends before the next opening.
		if (screen != null)
			screen.pause().stop().destroy();
		screen = null;
	}

	/** Opens Firmware Update from Settings once the Settings badge counts this many cameras. */
	private FirmwareUpdate openFirmwareUpdate(Setting setting, String badge) throws Exception
	{
		ListView list = setting.getListView();
		View row = SettingTest.row(list, R.id.itemName, "Firmware Update");
		// Position 3 is the Firmware Update row of the Settings list; waiting until its badge
		// shows the given count means the firmware check has finished before the screen opens.
		waitUntil(() -> ((TextView) rowAt(list, 3).findViewById(R.id.updateNumber)).getText().toString().equals(badge));
		SettingTest.click(list, row);
		// Settings only records the intent; the test builds the activity from it itself so that it
		// keeps the controller for closeScreen.
		Intent started = shadowOf(setting).getNextStartedActivity();
		assertEquals(FirmwareUpdate.class.getName(), started.getComponent().getClassName());
		screen = Robolectric.buildActivity(FirmwareUpdate.class, started).setup();
		return screen.get();
	}

	/** The rows as "name mac version online button(enabled)", once the list shows these names with this online text for the first. */
	private static List<String> rows(ListView list, String firstOnline, String... names) throws InterruptedException
	{
		List<String> shown = new ArrayList<String>();
		// Each pass rebuilds shown from scratch, since the list may be replaced between passes;
		// the last passing state is what the method returns.
		waitUntil(() -> {
			shown.clear();
			for (int i = 0; i < list.getCount(); i++)
			{
				View row = rowAt(list, i);
				Button button = (Button) row.findViewById(R.id.button);
				// A row reads, for example, "Front Door 0011223344A1 2.1.4 Online Update(true)".
				shown.add(text(row, R.id.name) + " " + text(row, R.id.mac) + " " + text(row, R.id.version) + " " + text(row, R.id.online)
						+ " " + button.getText() + "(" + button.isEnabled() + ")");
			}
			List<String> shownNames = new ArrayList<String>();
			for (String row : shown)
				shownNames.add(row.substring(0, row.indexOf(" 00")));
			// The first row's online text is checked as well, so the wait also covers its status,
			// e.g. Offline when Back Yard is the only row.
			return shownNames.equals(Arrays.asList(names)) && shown.get(0).contains(" " + firstOnline + " ");
		});
		return shown;
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The lines Front Door's control port has received, once it has received one. */
	private List<String> frontDoorReceived() throws InterruptedException
	{
		// The line reaches the camera over the network after the click, so the list is read only
		// once something has arrived.
		waitUntil(() -> !cameras.received(FRONT_DOOR).isEmpty());
		return cameras.received(FRONT_DOOR);
	}

	@Test
	public void updateSendsTheNewFirmwareToTheCameraAndTheRowTurnsToInstall() throws Exception
	{
		FirmwareUpdate firmware = openFirmwareUpdate(openSettings(logIn("demo", "demo1234")), "2");
		ListView list = firmware.getListView();
		// Garage already has its model's latest firmware
		assertEquals(Arrays.asList("Front Door 0011223344A1 2.1.4 Online Update(true)", "Back Yard 0011223344A3 1.0.9 Offline Update(false)"),
				rows(list, "Online", "Front Door", "Back Yard"));

		Button update = (Button) rowAt(list, 0).findViewById(R.id.button);
		// Pressing Update sends the firmware line to the camera and turns the button into a
		// disabled Install.
		update.performClick();
		assertEquals("Install", update.getText().toString());
		assertFalse(update.isEnabled());
		assertEquals(Arrays.asList(FRONT_DOOR_UPDATE), frontDoorReceived());

		// the next refreshes of the list keep it so
		ListAdapter before = list.getAdapter();
		// A new adapter object marks a finished refresh of the list.
		waitUntil(() -> list.getAdapter() != before);
		assertEquals("Front Door 0011223344A1 2.1.4 Online Install(false)", rows(list, "Online", "Front Door", "Back Yard").get(0));
	}

	@Test
	public void updateAllSendsTheFirmwareToEachOnlineCamera() throws Exception
	{
		FirmwareUpdate firmware = openFirmwareUpdate(openSettings(logIn("demo", "demo1234")), "2");
		ListView list = firmware.getListView();
		rows(list, "Online", "Front Door", "Back Yard");

		Button updateAll = null;
		// The Update All button is searched for in each view the window manager has added, not
		// only in the activity's own view tree.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(firmware.getWindowManager())).getViews())
		{
			if (view.findViewById(R.id.buttonUpadateAll) != null)
				updateAll = (Button) view.findViewById(R.id.buttonUpadateAll);
		}
		// Its parent, the bar holding Update All, must be shown for this list.
		assertEquals(View.VISIBLE, ((View) updateAll.getParent()).getVisibility());
		updateAll.performClick();

		// Only Front Door receives the line: Back Yard is offline and its button stays disabled.
		assertEquals(Arrays.asList(FRONT_DOOR_UPDATE), frontDoorReceived());
		assertEquals(Arrays.asList("Front Door 0011223344A1 2.1.4 Online Install(false)", "Back Yard 0011223344A3 1.0.9 Offline Update(false)"),
				rows(list, "Online", "Front Door", "Back Yard"));
	}

	@Test
	public void listIsAskedOnceADayAndAnUpdateUnfinishedAfterTenMinutesIsDropped() throws Exception
	{
		// The same device list is reused, so each Settings opening comes from one login.
		DeviceList devices = logIn("demo", "demo1234");
		FirmwareUpdate firmware = openFirmwareUpdate(openSettings(devices), "2");
		rows(firmware.getListView(), "Online", "Front Door", "Back Yard");
		((Button) rowAt(firmware.getListView(), 0).findViewById(R.id.button)).performClick();
		assertEquals(Arrays.asList(FRONT_DOOR_UPDATE), frontDoorReceived());
		closeScreen();

		// ten minutes and a second pass without the app hearing (by a firmware-finished push) that the update is done
		File cache = new File(Environment.getExternalStorageDirectory(), "Event_Backup/Config/InfoSystem/demo");
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
		JSONArray entries = saved.getJSONArray("devices");
		assertEquals(2, entries.length());
		JSONObject frontDoor = entries.getJSONObject(0);
		assertEquals(FRONT_DOOR, frontDoor.getString("mac_addr"));
		// The times are in seconds: 601 puts the pending update one second past the 600 seconds
		// the entry may wait.
		frontDoor.put("updateTime", frontDoor.getLong("updateTime") - 601);
		Files.write(cache.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

		// within the day the list comes from the cache, where Front Door's entry has expired
		firmware = openFirmwareUpdate(openSettings(devices), "1");
		// Back Yard is now the first row, so its Offline text is what rows waits for.
		assertEquals(Arrays.asList("Back Yard 0011223344A3 1.0.9 Offline Update(false)"), rows(firmware.getListView(), "Offline", "Back Yard"));
		closeScreen();

		// more than a day later the server is asked again and proposes Front Door's firmware anew
		saved.put("infoSystemTime", saved.getLong("infoSystemTime") - 24 * 60 * 60 - 1);
		// 24 * 60 * 60 + 1 = 86401 seconds back makes the saved list more than a day old, so this
		// opening asks the server again.
		Files.write(cache.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
		firmware = openFirmwareUpdate(openSettings(devices), "2");
		// Front Door's button is enabled again, as for a first proposal.
		assertTrue(rows(firmware.getListView(), "Online", "Front Door", "Back Yard").get(0).endsWith("Update(true)"));
	}

	@Test
	public void anAccountLoggedInAfterAnotherAsksForItsOwnList() throws Exception
	{
		DeviceList devices = logIn("demo", "demo1234");
		// Opening the screen for demo first fills the firmware list for that account.
		openFirmwareUpdate(openSettings(devices), "2");
		closeScreen();

		// Backing out of the device list leads to the login screen, where a second account logs
		// in.
		devices.onBackPressed();
		Activity login = next(devices, SVA200Activity.class);
		typeLogin(login, "alice", "alice5678");
		// Badge 1 and the single Lobby row show the list is the second account's own, not demo's
		// two cameras.
		FirmwareUpdate firmware = openFirmwareUpdate(openSettings(next(login, DeviceList.class)), "1");
		assertEquals(Arrays.asList("Lobby 0011223344A4 2.1.4 Online Update(true)"), rows(firmware.getListView(), "Online", "Lobby"));
	}
}
