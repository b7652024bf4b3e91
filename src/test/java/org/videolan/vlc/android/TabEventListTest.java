package org.videolan.vlc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

import standin.SatServer;

/**
 * The helpers logIn, openCamera, tab, waitUntil, tapRow, dialogMessage and pressDialog are
 * inherited from AppRun, as are the cameras and sat fields.
 */
public class TabEventListTest extends AppRun
{
	@Test
	public void eventTabListsTheCamerasEventsWithDateAndSource() throws Exception
	{
		// Storage must read as mounted before the Event tab opens; the last test shows the tab
		// refusing with noSdCard otherwise.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("demo", "demo1234"), "Front Door");
		ListView list = listedEvents(tab(tabs, R.string.eventStr));
		// the camera's clips (12, 45, 130, 1440 minutes ago; its .log file is no event) and its Drive backups
		// (45, 1500, 5000; they carry no date but their name), newest first; the 45 is on both
		assertEquals(Arrays.asList("cam " + date(12), "both " + date(45), "cam " + date(130), "cam " + date(1440),
				"drive " + name(sat, 1500) + ".mp4", "drive " + name(sat, 5000) + ".mp4"), rows(list));
		// asked over the control socket for the last 7 days and the next day
		String[] query = received(FRONT_DOOR, "recording,\\d{14},\\d{14},51").split(",");
		SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// Seven days back plus one ahead gives 8 * 24 * 3600000 = 691200000 ms between the query's
		// start and end times.
		assertEquals(8 * 24 * 3600000L, time.parse(query[2]).getTime() - time.parse(query[1]).getTime());
	}

	@Test
	public void aSharedApartmentDoorPhoneListsTheUsersApartmentOnly() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("demo", "demo1234"), "Lobby");
		ListView list = listedEvents(tab(tabs, R.string.eventStr));
		assertEquals(Arrays.asList("cam " + date(20), "cam " + date(600)), rows(list));
		// Lobby is queried with the door form, which has one field more than recording. This test
		// only asserts that the line arrived.
		received(LOBBY, "door,\\d{14},\\d{14},0101,51");
	}

	@Test
	public void tappingAnEventDownloadsAndPlaysItAndADownloadedOnePlaysAtOnce() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("demo", "demo1234"), "Garage");
		Activity events = tab(tabs, R.string.eventStr);
		ListView list = eventList(events);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		String name = name(sat, 35) + ".mp4";
		// Downloads are kept under Event_Backup/IP_Camera/<camera id>/ on external storage, named
		// as the camera names the event.
		File file = new File(Environment.getExternalStorageDirectory(), "Event_Backup/IP_Camera/0011223344A2/" + name);

		tapRow(list, 0);
		waitUntil(() -> playing(events, name));
		assertEquals(16384, file.length());
		// The served clip starts with "<camera id>/<name>\n", which ties the saved file to this
		// camera and event.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "US-ASCII").startsWith("0011223344A2/" + name + "\n"));

		events.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back leaves the player and shows the same list object again, so the row can be tapped
		// once more.
		waitUntil(() -> eventList(events) == list);
		// Backdating the file lets the check below show that the second tap played the kept file
		// and did not write it again.
		file.setLastModified(1000000000000L);
		tapRow(list, 0);
		waitUntil(() -> playing(events, name));
		assertEquals(1000000000000L, file.lastModified());
	}

	@Test
	public void tappingTheEventTabAgainRefreshesTheListAndLeavingItLeavesNoReceiver() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("demo", "demo1234"), "Garage");
		Activity events = tab(tabs, R.string.eventStr);
		ListView list = listedEvents(events);
		// Counted before the second tap, so the wait below can see a fresh query.
		long queries = queries(GARAGE);
		// Tapping the current tab again keeps the same Activity.
		assertEquals(events, tab(tabs, R.string.eventStr));
		waitUntil(() -> queries(GARAGE) > queries && list.getAdapter().getCount() == 2);
		// one download receiver while the tab shows, none once the user has gone on to the live view
		Intent download = new Intent("com.syvavio.sva201.DownloadFileReceiver.BROADCAST_ACTION");
		// Exactly one receiver is expected, so a refresh must not register a second.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(download).size());
		tab(tabs, R.string.liveStr);
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(download).size());
	}

	@Test
	public void withoutStorageNoSdCardAndAnEmptyAnswerCannotGetEvent() throws Exception
	{
		DeviceList devices = logIn("carol", "carol1357");
		TabView tabs = openCamera(devices, "Shop");
		// storage is removed: the Event tab does not open
		Activity live = tabs.getCurrentActivity();
		// The tab switch is refused, so the live Activity stays current.
		assertEquals(live, tab(tabs, R.string.eventStr));
		assertEquals(tabs.getString(R.string.noSdCard), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		// the camera has no events and its Drive no backups
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ListView list = eventList(tab(tabs, R.string.eventStr));
		assertEquals(tabs.getString(R.string.cannotGetEvent), dialogMessage());
		// An empty answer still leaves an adapter on the list, with no rows.
		assertEquals(0, list.getAdapter().getCount());
		received("0011223344B1", "recording,\\d{14},\\d{14},51");
	}

	/** The last line of this form the camera received on its control socket. */
	private String received(String mac, String form)
	{
		List<String> lines = cameras.received(mac);
		// Searches from the end, so the newest match wins. String.matches needs the whole line to
		// fit the form.
		for (int i = lines.size() - 1; i >= 0; i--)
			if (lines.get(i).matches(form))
				return lines.get(i);
		throw new AssertionError("no " + form + " in " + lines);
	}

	/** How many event-list queries the camera received. */
	private long queries(String mac)
	{
		// Only "recording," lines count, so door queries are left out.
		return cameras.received(mac).stream().filter(line -> line.startsWith("recording,")).count();
	}

	/** The list the Event tab shows (its content view). */
	public static ListView eventList(Activity events)
	{
		View content = ((ViewGroup) events.findViewById(android.R.id.content)).getChildAt(0);
		// Null while the content is something else, such as the player.
		return content instanceof ListView ? (ListView) content : null;
	}

	/** The Event tab's list once it shows its rows. */
	public static ListView listedEvents(Activity events) throws InterruptedException
	{
		ListView list = eventList(events);
		// Waits for at least one row, so use eventList for a list expected to stay empty.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Each row as its source icon (cam, drive, both) and its text. */
	public static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// With a null convertView each row is built fresh. A "?" source marks an icon that is
			// none of the three.
			View row = list.getAdapter().getView(i, null, list);
			int icon = shadowOf(((ImageView) row.findViewById(R.id.ItemImage)).getDrawable()).getCreatedFromResId();
			String source = icon == R.drawable.film_cam ? "cam" : icon == R.drawable.film_drive ? "drive" : icon == R.drawable.film_both ? "both" : "?";
			rows.add(source + " " + ((TextView) row.findViewById(R.id.ItemWinName)).getText());
		}
		return rows;
	}

	/** The tab's player plays the file of this title. */
	public static boolean playing(Activity tab, String title)
	{
		TextView shown = (TextView) tab.findViewById(R.id.playerTitleTextView);
		try
		{
			return shown != null && shown.getText().toString().equals(title) && LibVLC.getInstance().isPlaying();
		}
		catch (LibVlcException e)
		{
			// Failing to get LibVLC counts as not playing.
			return false;
		}
	}

	/** The name of a recording made so many minutes before the stand-ins' data was loaded, as the camera names it. */
	public static String name(SatServer sat, int minutesAgo)
	{
		// Milliseconds are dropped because the name has second resolution, for example 1234567
		// becomes 1234000. The long multiply keeps 40000 minutes (2400000000 ms) from overflowing
		// int.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(sat.loaded() / 1000 * 1000 - minutesAgo * 60000L));
	}

	/** The same time as the list shows it. */
	private String date(int minutesAgo)
	{
		// This is the same instant as name, in the list's format and the default time zone.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(sat.loaded() / 1000 * 1000 - minutesAgo * 60000L));
	}
}
