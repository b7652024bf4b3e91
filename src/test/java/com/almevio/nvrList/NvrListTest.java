package com.almevio.nvrList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.videolan.vlc.android.TabEventListTest.playing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.videolan.vlc.android.TabView;

/** Carol's NVR (Recorder) records Shop as video files and Office as snapshots. */
public class NvrListTest extends AppRun
{
	@Test
	public void aVideoRecordingOfTheNvrDownloadsAndPlays() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("carol", "carol1357"), "Shop");
		Activity playback = tab(tabs, R.string.playback);
		// the recordings of 90 and 1500 minutes ago, as a tree by date
		long start = sat.loaded() / 1000 * 1000 - 90 * 60000L;
		String file = time("yyyyMMddHHmmss", start) + ".mp4";
		open(playback, time("yyyy/MM", start));
		open(playback, time("yyyy/MM/dd", start));
		open(playback, time("yyyy/MM/dd/HH:00", start));
		open(playback, file);
		waitUntil(() -> playing(playback, file));
		File local = new File(Environment.getExternalStorageDirectory(), "Event_Backup/NVR/0011223344B1/" + file);
		assertEquals(16384, local.length());
	}

	@Test
	public void aSnapshotRecordingPlaysTheNvrsMotionJpegWithTheControls() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("carol", "carol1357"), "Office");
		Activity playback = tab(tabs, R.string.playback);
		// 7 minutes recorded 200 minutes ago: a slot at its start, then slots on whole minutes, 2 minutes each
		long start = sat.loaded() / 1000 * 1000 - 200 * 60000L;
		open(playback, time("yyyy/MM", start));
		open(playback, time("yyyy/MM/dd", start));
		open(playback, time("yyyy/MM/dd/HH:00", start));
		ShadowLog.clear();
		open(playback, time("yyyy/MM/dd_HH:mm:00", start));
		String slot = time("yyyyMMddHHmm00", start);
		String url = "http://127.0.0.1:19080/cgi-bin/mjpeg.cgi?mac=0011223344B2&start=" + slot + "&end=" + time("yyyyMMddHHmm00", start + 120000);
		waitUntil(() -> playing(playback, slot) && played(url));
		// what the player gets there is the recorded camera's motion JPEG
		HttpURLConnection picture = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, picture.getResponseCode());
		assertTrue(picture.getContentType().startsWith("multipart/x-mixed-replace"));
		try (InputStream in = picture.getInputStream())
		{
			assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("Content-Type: image/jpeg"));
		}

		String next = time("yyyyMMddHHmm00", (start / 60000 + 2) * 60000);
		tap(playback.findViewById(R.id.nextButton));
		waitUntil(() -> playing(playback, next));
		tap(playback.findViewById(R.id.pauseButton));
		waitUntil(() -> playback.findViewById(R.id.playButton).getVisibility() == View.VISIBLE);
		tap(playback.findViewById(R.id.previousButton));
		waitUntil(() -> playing(playback, slot));
	}

	@Test
	public void leavingThePlaybackTabWhileItLoadsLeavesNoLoadingDialogAndTheListComesBack() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("carol", "carol1357"), "Shop");
		Activity playback;
		// the NVR answers the list only once the user has gone on to the Event tab
		synchronized (sat)
		{
			playback = tab(tabs, R.string.playback);
			tab(tabs, R.string.eventStr);
		}
		// the Event tab's query runs once the playback's load has ended (Shop has no events)
		assertEquals(tabs.getString(R.string.cannotGetEvent), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals(playback, tab(tabs, R.string.playback));
		open(playback, time("yyyy/MM", sat.loaded() / 1000 * 1000 - 90 * 60000L));
	}

	@Test
	public void aCameraWithoutAnNvrHasNoPlayback() throws Exception
	{
		TabView tabs = openCamera(logIn("demo", "demo1234"), "Front Door");
		Activity live = tabs.getCurrentActivity();
		assertEquals(live, tab(tabs, R.string.playback));
		assertEquals(tabs.getString(R.string.functionNotSupport), dialogMessage());
	}

	/** Taps the row of the playback list that shows this text. */
	private static void open(Activity playback, String text) throws InterruptedException
	{
		ListView list = (ListView) playback.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter() != null && rowOf(list, text) >= 0);
		tapRow(list, rowOf(list, text));
	}

	/** The player was given this address to play. */
	private static boolean played(String mrl)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibVLC"))
			if (item.msg.endsWith(" for " + mrl))
				return true;
		return false;
	}

	private static String time(String format, long millis)
	{
		return new SimpleDateFormat(format, Locale.US).format(new Date(millis));
	}
}
