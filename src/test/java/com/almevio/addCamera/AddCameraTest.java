/*
 * Robolectric tests of adding a camera: each logs in, opens AddCamera from row 0 of the device
 * list, then binds a camera by a scanned QR code, by a typed MAC and code, or from the cameras
 * found on the LAN. Each test checks the dialog text and the owner that sat records for the
 * camera, and most go back to DeviceList and wait for the new camera's row. Helpers drive the
 * screens: step2 reaches the advanced step, scan returns a scanner result, manual fills the form,
 * overlay finds views laid over the window, and lan plays cameras answering the UDP search.
 */
package com.almevio.addCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.almevio.common.HardCode;
import com.almevio.deviceList.DeviceList;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class AddCameraTest extends AppRun
{
	/**
	 * MAC of a camera no account owns yet; its owner reads "" until a test binds it.
	 */
	private static final String NEW_CAMERA = "0011223344A5";
	/**
	 * A valid activation code for NEW_CAMERA; wrongOrUsedCodeIsRefused changes its last character
	 * to get a wrong code.
	 */
	private static final String NEW_CAMERA_CODE = "K3D7F1M9Q2W5";

	@Test
	public void scannedCodeAddsTheCamera() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		AddCamera add = openAddCamera(list);
		step2(add);
		// The scanned text is newline-separated key=value pairs: cid, mac and ac.
		assertEquals(add.getString(R.string.registerSuccess), scan(add, "cid=U01\nmac=" + NEW_CAMERA + "\nac=" + NEW_CAMERA_CODE));
		// Checking the owner on the server shows that the request really reached it, not only that
		// the dialog appeared.
		assertEquals("demo", sat.get("camera." + NEW_CAMERA + ".owner"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		backToListWithNewCamera(add, list);
	}

	@Test
	public void wrongOrUsedCodeIsRefused() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		AddCamera add = openAddCamera(list);
		step2(add);
		// A wrong code and a code owned by another account both give invalidQrcode, while an
		// unknown MAC with a valid code gives connectCameraFail.
		assertEquals(add.getString(R.string.invalidQrcode), scan(add, "cid=U01\nmac=" + NEW_CAMERA + "\nac=K3D7F1M9Q2W6"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// the code of a camera another account owns
		assertEquals(add.getString(R.string.invalidQrcode), scan(add, "cid=U01\nmac=" + LOBBY + "\nac=P9C4V1"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(add.getString(R.string.connectCameraFail), scan(add, "cid=U01\nmac=00112233FFFF\nac=" + NEW_CAMERA_CODE));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// no camera's code at all: nothing is sent
		assertEquals(add.getString(R.string.invalidQrcode), scan(add, "http://example.invalid/camera"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// After all four refusals, the new camera is still unowned and the other account's camera
		// keeps its owner, so no refused scan changed the server.
		assertEquals("", sat.get("camera." + NEW_CAMERA + ".owner"));
		assertEquals("alice", sat.get("camera.0011223344A4.owner"));
		assertFalse(add.isFinishing());
	}

	@Test
	public void cameraAddedByHandWithItsMacAndCode() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		AddCamera add = openAddCamera(list);
		// a build without auto binding: Next leads to step 2, and the form asks for the activation code
		add.autoBindingEnable = false;
		add.findViewById(R.id.addCameraNext).performClick();
		// The MAC is typed in lower case, so the form must accept either case; the owner is still
		// recorded under the upper-case key.
		assertEquals(add.getString(R.string.registerSuccess), manual(add, NEW_CAMERA.toLowerCase(), NEW_CAMERA_CODE));
		assertEquals("demo", sat.get("camera." + NEW_CAMERA + ".owner"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		add.onBackPressed();
		backToListWithNewCamera(add, list);
	}

	@Test
	public void badMacOrCodeIsRefusedBeforeSending() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		AddCamera add = openAddCamera(list);
		add.autoBindingEnable = false;
		add.findViewById(R.id.addCameraNext).performClick();
		// The G is not a hex digit, so the MAC is refused. The second code is the first six
		// characters of NEW_CAMERA_CODE.
		assertEquals(add.getString(R.string.invalidMac), manual(add, "0011223344G5", NEW_CAMERA_CODE));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(add.getString(R.string.invalidActivate), manual(add, NEW_CAMERA, "K3D7F1"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// Both inputs are refused before any request is sent, so the owner stays empty.
		assertEquals("", sat.get("camera." + NEW_CAMERA + ".owner"));
	}

	@Test
	public void thisBuildAddsByHandWithTheMacAlone() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		AddCamera add = openAddCamera(list);
		step2(add);
		add.findViewById(R.id.buttonManual).performClick();
		// In this build, the manual form on step 2 hides the activation field, and the MAC alone
		// binds the camera.
		assertEquals(View.GONE, add.findViewById(R.id.editTextActivate).getVisibility());
		((EditText) add.findViewById(R.id.editTextMac)).setText(NEW_CAMERA);
		add.findViewById(R.id.buttonApply).performClick();
		assertEquals(add.getString(R.string.registerSuccess), dialogMessage());
		assertEquals("demo", sat.get("camera." + NEW_CAMERA + ".owner"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		add.onBackPressed();
		backToListWithNewCamera(add, list);
	}

	@Test
	public void foundCameraIsBound() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		AddCamera add = openAddCamera(list);
		add.findViewById(R.id.addCameraNext).performClick();
		ListView found = (ListView) add.findViewById(android.R.id.list);
		waitUntil(() -> rowOf(found, NEW_CAMERA) >= 0);
		View bind = overlay(add, R.id.buttonBind);
		// Bind is clickable before any row is checked; pressing it then gives autobindingNoSelect
		// instead of sending a request.
		assertTrue(bind.isClickable());

		bind.performClick();
		assertEquals(add.getString(R.string.autobindingNoSelect), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		tapRow(found, rowOf(found, NEW_CAMERA));
		tap(bind);
		assertEquals(add.getString(R.string.success), dialogMessage());
		assertEquals("demo", sat.get("camera." + NEW_CAMERA + ".owner"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		backToListWithNewCamera(add, list);
	}

	@Test
	public void failedBindIsNamed() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		AddCamera add = openAddCamera(list);
		add.findViewById(R.id.addCameraNext).performClick();
		ListView found = (ListView) add.findViewById(android.R.id.list);
		waitUntil(() -> rowOf(found, NEW_CAMERA) >= 0);

		// With the server stopped, the bind fails and the dialog names the camera by replacing
		// $mac_address with its MAC. The row stays and AddCamera stays open, so the user can try
		// again.
		sat.stop();
		tapRow(found, rowOf(found, NEW_CAMERA));
		overlay(add, R.id.buttonBind).performClick();
		assertEquals(add.getString(R.string.autobindingFail).replace("$mac_address", NEW_CAMERA), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rowOf(found, NEW_CAMERA) >= 0);
		assertFalse(add.isFinishing());

		// the server is back but busy: it answers with its error page
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		busy.createContext("/", exchange -> {
			byte[] page = "<html><body>Service Unavailable</body></html>".getBytes(StandardCharsets.US_ASCII);
			// The declared length is the page's byte count, so the whole body is written before
			// close.
			exchange.sendResponseHeaders(503, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		busy.start();
		try
		{
			tapRow(found, rowOf(found, NEW_CAMERA));
			tap(overlay(add, R.id.buttonBind));
			assertEquals(add.getString(R.string.autobindingFail).replace("$mac_address", NEW_CAMERA), dialogMessage());
		}
		finally
		{
			// Stopped in finally, so port 80 is freed even when the assertion fails.
			busy.stop(0);
		}
	}

	@Test
	public void camerasFoundOverTimeShowOnceAndTheCheckedOneIsBound() throws Exception
	{
		DeviceList list = logIn("demo", "demo1234");
		AddCamera add = openAddCamera(list);
		// more cameras than the screen has rows; the new one answers late
		lan("0011223344C1", "0011223344C2", "0011223344C3", "0011223344C4", "0011223344C5", "0011223344C6", "0011223344C7",
				"0011223344C8", "0011223344C9", null, NEW_CAMERA);
		add.findViewById(R.id.addCameraNext).performClick();
		ListView found = (ListView) add.findViewById(android.R.id.list);
		waitUntil(() -> rowOf(found, NEW_CAMERA) >= 0);
		// ten cameras and the blank last row
		assertEquals(11, found.getAdapter().getCount());

		// Scrolls to the late row first, because it lies past the rows the screen can show.
		found.setSelection(rowOf(found, NEW_CAMERA));
		tapRow(found, rowOf(found, NEW_CAMERA));
		tap(overlay(add, R.id.buttonBind));
		assertEquals(add.getString(R.string.success), dialogMessage());
		assertEquals("demo", sat.get("camera." + NEW_CAMERA + ".owner"));
	}

	/**
	 * Cameras on the phone's LAN at 127.0.0.3, where the app's search goes: each answers the search with its
	 * record, those after a null a second and a half later.
	 */
	private static void lan(String... sids) throws Exception
	{
		// Saved with commit rather than apply, so the value is written before lan returns and
		// before the search starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("cameraSearchAddress", "127.0.0.3").commit();
		// Bound before the thread starts, on the camera control port, so a search sent right after
		// lan returns is already caught.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.3", HardCode.Variable.cameraControlPort));
		// If no search arrives within 30 s, receive throws, the catch ends the thread, and
		// try-with-resources closes the socket.
		socket.setSoTimeout(30000);
		new Thread(() -> {
			try (DatagramSocket lan = socket)
			{
				// Only the first datagram is read. Its sender address is where every record goes
				// back, and its contents are not checked.
				DatagramPacket search = new DatagramPacket(new byte[100], 100);
				lan.receive(search);
				for (String sid : sids)
				{
					// For example, in camerasFoundOverTimeShowOnceAndTheCheckedOneIsBound, C1 to
					// C9 are sent at once, the null waits 1.5 s, and then NEW_CAMERA is sent.
					if (sid == null)
						Thread.sleep(1500);
					else
					{
						// Each record is a JSON object with an empty uid and the camera's MAC in
						// sid; cid and pid are the same for every camera.
						byte[] record = ("{\"uid\":\"\",\"cid\":\"U01\",\"pid\":\"CC\",\"sid\":\"" + sid + "\"}").getBytes(StandardCharsets.US_ASCII);
						lan.send(new DatagramPacket(record, record.length, search.getSocketAddress()));
					}
				}
			}
			catch (Exception e)
			{
				// no search came
			}
		}).start();
	}

	/** Back on the device list, the new camera shows. */
	private static void backToListWithNewCamera(AddCamera add, DeviceList list) throws Exception
	{
		back(add, list);
		// Row 0 is the add-camera entry, so the new camera must show at a row above 0, labelled
		// "New Camera".
		waitUntil(() -> rowOf(list.getListView(), "New Camera") > 0);
	}

	private static AddCamera openAddCamera(DeviceList list) throws Exception
	{
		// Row 0 of the device list opens AddCamera.
		tapRow(list.getListView(), 0);
		return next(list, AddCamera.class);
	}

	/** Step 1's Next leads to the search; its Advanced button to step 2. */
	private static void step2(AddCamera add)
	{
		add.findViewById(R.id.addCameraNext).performClick();
		// The Advanced button sits on the bar laid over the window, not in the activity's content,
		// so it is found through overlay.
		overlay(add, R.id.buttonAdvance).performClick();
	}

	/** Scan: the host's scanner app reads the code and gives it back. */
	private static String scan(AddCamera add, String code) throws Exception
	{
		tap(add.findViewById(R.id.buttonScan));
		// The scan starts an activity for a result with the ZXing scan action. The test answers as
		// the scanner app would, with the text under SCAN_RESULT and QR_CODE as the format.
		IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		return dialogMessage();
	}

	private static String manual(AddCamera add, String mac, String code) throws Exception
	{
		// Steps without a Manual button already show the form, so the click is made only when the
		// button exists.
		if (add.findViewById(R.id.buttonManual) != null)
			add.findViewById(R.id.buttonManual).performClick();
		((EditText) add.findViewById(R.id.editTextMac)).setText(mac);
		((EditText) add.findViewById(R.id.editTextActivate)).setText(code);
		tap(add.findViewById(R.id.buttonApply));
		return dialogMessage();
	}

	/** A view of the bar the activity lays over its window. */
	private static View overlay(Activity activity, int id)
	{
		// Searches every view the shadow window manager holds and returns the match from the first
		// one that contains the id; if none does, an AssertionError is thrown.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
			if (view.findViewById(id) != null)
				return view.findViewById(id);
		throw new AssertionError("no overlay view " + id);
	}
}
