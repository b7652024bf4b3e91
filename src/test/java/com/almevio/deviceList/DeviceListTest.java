package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DeviceListTest extends AppRun
{
	@Test
	public void onlineCamerasConnectAndShowTheirSnapshots() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		ListView rows = list.getListView();
		// the snapshot of each camera that takes the app's account comes through its tunnel (Garage names its
		// snapshot URL, Lobby's UID prefix gives it) and redraws the list
		for (String name : new String[] {"Garage", "Lobby"})
			waitUntil(() -> status(rows, name).equals(list.getString(R.string.p2pOnline)) && showsSnapshot(rows, name));
		// and the row on the screen gives it room
		View shown = rowAt(rows, rowOf(rows, "Garage")).findViewById(R.id.ItemImage);
		// rowAt gives a row laid out on screen. Views from getView with no reused view have no
		// size, so they cannot show this.
		assertTrue(shown.getWidth() > 0 && shown.getHeight() > 0);
		assertEquals(list.getString(R.string.p2pOffline), status(rows, "Back Yard"));
		// Front Door's owner changed its account from the one the app sends: it connects, but gives no snapshot
		waitUntil(() -> status(rows, "Front Door").equals(list.getString(R.string.p2pOnline)));
	}

	@Test
	public void sharedHeaderTakesNoTapAndAnOfflineCameraSaysSo() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		ListView rows = list.getListView();
		// Counting the shown dialogs before and after proves the header tap opens no dialog, as it
		// starts no activity either.
		int dialogs = ShadowDialog.getShownDialogs().size();
		tapRow(rows, rowOf(rows, DeviceList.SHARED_CAMERA));
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// An offline camera answers a tap with a message and opens no screen.
		tapRow(rows, rowOf(rows, "Back Yard"));
		assertEquals(list.getString(R.string.deviceOffline), dialogMessage());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void refreshShowsWhatTheServerNowHolds() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		ListView rows = list.getListView();
		assertEquals(-1, rowOf(rows, "New Camera"));
		// meanwhile the account's other phone adds a camera
		assertTrue(get("/backstage_device.php?command=active_device&mac_addr=0011223344A5&active_code=K3D7F1M9Q2W5&com=nuuolink&user=demo&pwd=demo1234")
				.contains("success"));
		// The list does not pick up server changes by itself. Only Refresh does.
		assertEquals(-1, rowOf(rows, "New Camera"));

		pickMenu(list, R.string.refresh);
		waitUntil(() -> rowOf(rows, "New Camera") > 0);
		// Own cameras stay above the shared header.
		assertTrue(rowOf(rows, "New Camera") < rowOf(rows, DeviceList.SHARED_CAMERA));
		// its row on the screen, which showed the header before, shows its status
		View status = rowAt(rows, rowOf(rows, "New Camera")).findViewById(R.id.ItemWinStatus);
		// A row view reused from the header must show the status again and take up height.
		assertTrue(status.getVisibility() == View.VISIBLE && status.getHeight() > 0);

		// then it deletes Back Yard and the new camera: the header moves up to the row that showed Garage, whose
		// quality spot then takes no tap
		for (String uid : new String[] {"G01H5J8L1N4Q", "A02W4E7R0T3Y"})
			assertTrue(get("/backstage_device.php?command=delete&uid=" + uid + "&user=demo&pwd=demo1234").contains("success"));
		// Both server deletions above have to succeed before this refresh for the rows to drop.
		pickMenu(list, R.string.refresh);
		waitUntil(() -> rowOf(rows, "New Camera") == -1 && rowOf(rows, "Back Yard") == -1);
		int dialogs = ShadowDialog.getShownDialogs().size();
		rowAt(rows, rowOf(rows, DeviceList.SHARED_CAMERA)).findViewById(R.id.imageViewQuality).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	private static String status(ListView rows, String name)
	{
		// Builds the row fresh from the adapter data, so this also works for rows that are off
		// screen.
		return ((TextView) rows.getAdapter().getView(rowOf(rows, name), null, rows).findViewById(R.id.ItemWinStatus)).getText().toString();
	}

	/** The row's icon is the camera's 100x75 snapshot. */
	private static boolean showsSnapshot(ListView rows, String name)
	{
		Drawable icon = ((ImageView) rows.getAdapter().getView(rowOf(rows, name), null, rows).findViewById(R.id.ItemImage)).getDrawable();
		if (!(icon instanceof BitmapDrawable))
			return false;
		Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
		// Only a 100x75 bitmap counts. An icon that is not a BitmapDrawable returns false above.
		return bitmap.getWidth() == 100 && bitmap.getHeight() == 75;
	}

	private static String get(String path) throws Exception
	{
		// Calls the server on port 80 of this machine directly, without the app, as another client
		// of the account would.
		try (InputStream in = new URL("http://127.0.0.1" + path).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
