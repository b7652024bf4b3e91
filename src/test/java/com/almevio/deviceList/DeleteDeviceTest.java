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

		tapRow(rows, rowOf(rows, "Back Yard"));
		tapRow(rows, rowOf(rows, "Garage"));
		delete.findViewById(R.id.btnDelete).performClick();
		assertEquals(delete.getString(R.string.deleteConfirm), dialogMessage());
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		assertTrue(rowOf(rows, "Front Door") == 0);
		assertEquals("", sat.get("camera.0011223344A3.owner"));
		assertEquals("", sat.get("camera.0011223344A2.owner"));
		assertEquals("demo", sat.get("camera.0011223344A1.owner"));

		delete.findViewById(R.id.btnCancel).performClick();
		DeviceList after = next(delete, DeviceList.class);
		ListView listRows = after.getListView();
		assertEquals(-1, rowOf(listRows, "Back Yard"));
		assertEquals(-1, rowOf(listRows, "Garage"));
		assertTrue(rowOf(listRows, "Front Door") > 0);
	}

	@Test
	public void deleteNeedsATickAndTellsWhenTheServerFails() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		pickMenu(list, R.string.deleteCamera);
		DeleteDevice delete = next(list, DeleteDevice.class);
		ListView rows = delete.getListView();

		delete.findViewById(R.id.btnDelete).performClick();
		assertEquals(delete.getString(R.string.autobindingNoSelect), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		sat.stop();
		tapRow(rows, rowOf(rows, "Front Door"));
		tap(delete.findViewById(R.id.btnDelete));
		assertEquals(delete.getString(R.string.deleteConfirm), dialogMessage());
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(delete.getString(R.string.deleteFail), dialogMessage());
		assertEquals(3, rows.getAdapter().getCount());
	}
}
