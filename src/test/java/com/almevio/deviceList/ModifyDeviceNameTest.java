/*
 * Renames Garage through the options screen of an H02 build. An empty name, a name too long and
 * the current name each show their own message and leave the server's name unchanged. A new name
 * reaches the server and replaces Garage's row in the device list.
 */
package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import org.junit.Test;

public class ModifyDeviceNameTest extends AppRun
{
	@Test
	public void renameChecksTheNameThenSendsIt() throws Exception
	{
		// an OEM build whose cameras with extra settings open the camera options
		System.setProperty("sat.oem", "H02");
		DeviceList list = logIn("demo", "demo1234");
		ListView rows = list.getListView();
		OptionSetting options = tapQuality(list, "Garage", OptionSetting.class);
		// Row 0, the name row, can only be tapped once the options list has its adapter.
		waitUntil(() -> options.getListView().getAdapter() != null);
		tapRow(options.getListView(), 0);
		ModifyDeviceName rename = next(options, ModifyDeviceName.class);
		EditText name = (EditText) rename.findViewById(R.id.editTextDeviceName);
		assertEquals("Garage", name.getText().toString());

		assertEquals(rename.getString(R.string.invalidDeviceName), apply(rename, ""));
		// This name has 33 characters and is refused as too long.
		assertEquals(rename.getString(R.string.deviceNameTooLong), apply(rename, "Garage camera over the side door."));
		assertEquals(rename.getString(R.string.nameDuplicate), apply(rename, "Garage"));
		assertEquals("Garage", sat.get("camera.0011223344A2.name"));

		assertEquals(rename.getString(R.string.success), apply(rename, "Front Gate"));
		assertEquals("Front Gate", sat.get("camera.0011223344A2.name"));
		waitUntil(() -> rowOf(rows, "Front Gate") > 0);
		assertEquals(-1, rowOf(rows, "Garage"));
	}

	/**
	 * Closes each message with the positive button before returning it, so no dialog is left open
	 * for the next call.
	 */
	private static String apply(ModifyDeviceName rename, String name) throws Exception
	{
		((EditText) rename.findViewById(R.id.editTextDeviceName)).setText(name);
		tap(rename.findViewById(R.id.buttonApply));
		String message = dialogMessage();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		return message;
	}
}
