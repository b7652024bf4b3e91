/*
 * Drives the delete screen opened from the device list menu. Ticked cameras lose their owner in
 * the sat store and leave both lists, a tick holds while the list scrolls, and an empty selection
 * is refused. A failing server keeps every row and shows a message. The confirm dialog deletes on
 * its negative button.
 */
package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import org.junit.Test;

public class DeleteDeviceTest extends AppRun
{
	@Test
	public void tickedCamerasAreDeleted() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		pickMenu(list, R.string.deleteCamera);
		DeleteDevice delete = next(list, DeleteDevice.class);
		ListView rows = delete.getListView();
		// own cameras only: no placeholder, header or shared camera
		assertEquals(3, rows.getAdapter().getCount());

		// The owner checks below tie Back Yard and Garage to A3 and A2; Front Door, A1, stays with
		// demo.
		tapRow(rows, rowOf(rows, "Back Yard"));
		tapRow(rows, rowOf(rows, "Garage"));
		delete.findViewById(R.id.btnDelete).performClick();
		assertEquals(delete.getString(R.string.deleteConfirm), dialogMessage());
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		// The rows drop later, so the test waits for the count to go from 3 to 1.
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		assertTrue(rowOf(rows, "Front Door") == 0);
		assertEquals("", sat.get("camera.0011223344A3.owner"));
		assertEquals("", sat.get("camera.0011223344A2.owner"));
		assertEquals("demo", sat.get("camera.0011223344A1.owner"));

		delete.findViewById(R.id.btnCancel).performClick();
		// Cancel goes back to the device list, which must no longer hold either deleted camera.
		DeviceList after = next(delete, DeviceList.class);
		ListView listRows = after.getListView();
		assertEquals(-1, rowOf(listRows, "Back Yard"));
		assertEquals(-1, rowOf(listRows, "Garage"));
		assertTrue(rowOf(listRows, "Front Door") > 0);
	}

	@Test
	public void ticksHoldWhileTheListScrolls() throws Exception
	{
		// more cameras than the screen shows: the account's sheds
		for (int i = 1; i <= 5; i++)
		{
			// Five offline cameras, C1 to C5, owned by demo, raise the delete list from 3 to 8
			// rows.
			String camera = "camera.0011223344C" + i;
			sat.put(camera + ".uid", "G01SHED0000" + i);
			sat.put(camera + ".name", "Shed " + i);
			sat.put(camera + ".owner", "demo");
			sat.put(camera + ".online", "0");
			sat.put(camera + ".entry.RVLO", "rtsp:// 554 /stream1");
		}
		DeviceList list = logIn("demo", "demo1234");
		pickMenu(list, R.string.deleteCamera);
		DeleteDevice delete = next(list, DeleteDevice.class);
		ListView rows = delete.getListView();
		assertEquals(8, rows.getAdapter().getCount());

		// a tick at the top, then one at the bottom the user scrolls to
		tapRow(rows, rowOf(rows, "Back Yard"));
		// Shed 5 starts below the last visible row, so it must be scrolled to before the tap.
		assertTrue(rows.getLastVisiblePosition() < rowOf(rows, "Shed 5"));
		rowAt(rows, rowOf(rows, "Shed 5"));
		tapRow(rows, rowOf(rows, "Shed 5"));
		tap(delete.findViewById(R.id.btnDelete));
		assertEquals(delete.getString(R.string.deleteConfirm), dialogMessage());
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		// Two deleted of 8 leaves 6, and the emptied A3 owner shows the first tick held through
		// the scroll.
		waitUntil(() -> rows.getAdapter().getCount() == 6);
		assertEquals("", sat.get("camera.0011223344A3.owner"));
		assertEquals("", sat.get("camera.0011223344C5.owner"));
		assertEquals(-1, rowOf(rows, "Shed 5"));
		assertTrue(rowOf(rows, "Shed 4") > 0);
	}

	@Test
	public void deleteNeedsATickAndTellsWhenTheServerFails() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		pickMenu(list, R.string.deleteCamera);
		DeleteDevice delete = next(list, DeleteDevice.class);
		ListView rows = delete.getListView();

		// With nothing ticked, Delete shows autobindingNoSelect instead of the confirm dialog.
		delete.findViewById(R.id.btnDelete).performClick();
		assertEquals(delete.getString(R.string.autobindingNoSelect), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		// With the sat server stopped the delete request fails, so deleteFail follows and all 3
		// rows stay.
		sat.stop();
		tapRow(rows, rowOf(rows, "Front Door"));
		tap(delete.findViewById(R.id.btnDelete));
		assertEquals(delete.getString(R.string.deleteConfirm), dialogMessage());
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(delete.getString(R.string.deleteFail), dialogMessage());
		assertEquals(3, rows.getAdapter().getCount());
	}
}
