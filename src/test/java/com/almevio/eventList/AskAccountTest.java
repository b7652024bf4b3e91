package com.almevio.eventList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.videolan.vlc.android.TabEventListTest.listedEvents;
import static org.videolan.vlc.android.TabEventListTest.name;
import static org.videolan.vlc.android.TabEventListTest.playing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.almevio.deviceList.NewPwdList;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.videolan.vlc.android.TabView;

/** Front Door's account is not the default one the app sends: a download asks for the camera's login. */
public class AskAccountTest extends AppRun
{

	@Test
	public void theRightLoginDownloadsTheEventAndIsKeptForLiveView() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("demo", "demo1234"), "Front Door");
		Activity events = tab(tabs, R.string.eventStr);
		ListView list = listedEvents(events);
		String name = name(sat, 12) + ".mp4";
		tapRow(list, 0);
		AlertDialog login = askAccount(events);
		type(login, "admin", "frontdoor7");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		File file = new File(Environment.getExternalStorageDirectory(), "Event_Backup/IP_Camera/" + FRONT_DOOR + "/" + name);
		waitUntil(() -> playing(events, name));
		assertEquals(16384, file.length());
		assertEquals("admin:frontdoor7", NewPwdList.checkNewPwd(FRONT_DOOR));

		// back on the live tab, the live view opens the stream with the camera's login
		ShadowLog.clear();
		tab(tabs, R.string.liveStr);
		waitUntil(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibVLC"))
				if (item.msg.endsWith(" for rtsp://admin:frontdoor7@127.0.0.1:18554/video.h264.lo"))
					return true;
			return false;
		});
	}

	@Test
	public void aWrongLoginIsAskedAgainAndCancelLeavesNoFile() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TabView tabs = openCamera(logIn("demo", "demo1234"), "Front Door");
		Activity events = tab(tabs, R.string.eventStr);
		ListView list = listedEvents(events);
		File file = new File(Environment.getExternalStorageDirectory(), "Event_Backup/IP_Camera/" + FRONT_DOOR + "/" + name(sat, 12) + ".mp4");
		tapRow(list, 0);
		AlertDialog login = askAccount(events);
		type(login, "admin", "admin1");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog again = askAccount(events);
		assertTrue(again != login);
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(file.exists());
		assertEquals(null, NewPwdList.checkNewPwd(FRONT_DOOR));

		// so the next tap downloads again, and asks again
		tapRow(list, 0);
		askAccount(events).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(file.exists());
	}

	/** The camera login dialog once it shows. */
	private static AlertDialog askAccount(Activity events) throws InterruptedException
	{
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.editTextUser) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(events.getString(R.string.cameraLogin), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static void type(AlertDialog login, String user, String password)
	{
		((EditText) login.findViewById(R.id.editTextUser)).setText(user);
		((EditText) login.findViewById(R.id.editTextPwd)).setText(password);
	}
}
