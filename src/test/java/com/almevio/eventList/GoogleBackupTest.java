package com.almevio.eventList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.videolan.vlc.android.TabEventListTest.eventList;
import static org.videolan.vlc.android.TabEventListTest.listedEvents;
import static org.videolan.vlc.android.TabEventListTest.name;
import static org.videolan.vlc.android.TabEventListTest.playing;
import static org.videolan.vlc.android.TabEventListTest.rows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.almevio.setting.GoogleInfo;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.videolan.vlc.android.TabView;

public class GoogleBackupTest extends AppRun
{
	@Test
	public void driveBackupsDownloadFromDriveAndPlay() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("demo", "demo1234"), "Front Door");
		Activity events = tab(tabs, R.string.eventStr);
		ListView list = eventList(events);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		// a clip on both the camera and Drive: the user picks where to play it from
		String both = name(sat, 45) + ".mp4";
		tapRow(list, rows(list).indexOf("both " + both.replaceAll("(....)(..)(..)(..)(..)(..).mp4", "$1/$2/$3 $4:$5:$6")));
		AlertDialog from = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(events.getString(R.string.eventPlaybackFrom), shadowOf(from).getTitle().toString());
		assertEquals(events.getString(R.string.cloud), from.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> playing(events, both));
		assertEquals(2097152, new File(Environment.getExternalStorageDirectory(), "Event_Backup/Google/0011223344A1/" + both).length());

		// a clip on Drive only
		events.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle(); // the list shows again
		String driveOnly = name(sat, 1500) + ".mp4";
		int row = rows(list).indexOf("drive " + driveOnly);
		list.setSelection(row); // the user scrolls down to it
		tapRow(list, row);
		waitUntil(() -> playing(events, driveOnly));
		assertEquals(1048576, new File(Environment.getExternalStorageDirectory(), "Event_Backup/Google/0011223344A1/" + driveOnly).length());
	}

	@Test
	public void withoutACloudAccountTheFirstRowEnablesGoogleBackup() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("alice", "alice5678"), "Lobby");
		Activity events = tab(tabs, R.string.eventStr);
		ListView list = listedEvents(events);
		assertEquals("drive " + GoogleInfo.activateGoogle, rows(list).get(0));
		tapRow(list, 0);
		next(events, GoogleInfo.class);
	}
}
