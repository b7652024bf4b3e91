/*
 * Tests camera Wi-Fi setup, which starts when the app is launched while the phone is on a camera's
 * access point. Each test sets the SSID and DHCP gateway that the app reads from WifiManager. It
 * then launches, accepts the askSelectWifi question, waits for the camera's three networks, and
 * picks one with a password. The SSID decides the camera protocol: "IPCAM-AP-4F21" uses GET
 * /cgi-bin calls, "H2-00A1B2" and "Home Cam 7" use the /CGI/ login, scan and cloud sequence, and
 * "DIY8C-31C7" uses POST /cgi-bin calls. Assertions compare the settings and the request order
 * recorded by cameras.
 */
package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import com.almevio.deviceList.DeviceList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class IpCamWifiSettingTest extends AppRun
{
	/** The phone joins a camera's access point as the host does: its SSID, and the camera stand-in as DHCP gateway. */
	private static void joinCameraAp(String ssid) throws Exception
	{
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// Android keeps an IPv4 address in an int with its first byte lowest
		dhcp.gateway = ByteBuffer.wrap(InetAddress.getByName("127.0.0.2").getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** From the app's start on the camera's access point, accepts the question and waits for the camera's networks. */
	private static IpCamWifiSetting openWifiSetting(String ssid) throws Exception
	{
		joinCameraAp(ssid);
		Activity login = launch();
		// The question appears at launch only because the SSID is a camera's; the last test
		// declines it.
		assertEquals(login.getString(R.string.askSelectWifi), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		IpCamWifiSetting setting = next(login, IpCamWifiSetting.class);
		// The networks load off the main thread, so this polls until the adapter holds the three
		// networks that every test here expects.
		waitUntil(() -> setting.getListView().getAdapter() != null && setting.getListView().getAdapter().getCount() == 3);
		return setting;
	}

	/** Picks a network of the list, types its password in the dialog that asks for it and presses OK. */
	private static void choose(IpCamWifiSetting setting, String ssid, String password) throws Exception
	{
		ListView list = setting.getListView();
		tapRow(list, rowOf(list, ssid));
		Dialog ask = ShadowDialog.getLatestDialog();
		// The user-name field is GONE, so only a password is asked for.
		assertEquals(View.GONE, ask.findViewById(R.id.editTextUser).getVisibility());
		((EditText) ask.findViewById(R.id.editTextPwd)).setText(password);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** The list's rows as they show, joined by '|'. */
	private static String rows(ListView list)
	{
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(i == 0 ? "" : "|").append(((TextView) list.getAdapter().getView(i, null, list)).getText());
		return rows.toString();
	}

	@Test
	public void ipsCameraJoinsTheChosenNetwork() throws Exception
	{
		IpCamWifiSetting setting = openWifiSetting("IPCAM-AP-4F21");
		assertEquals("Home Net|Shop|Guest", rows(setting.getListView()));
		// A password with a space and '&' must reach the camera unchanged.
		choose(setting, "Home Net", "pass word&1");
		assertEquals(setting.getString(R.string.reconnectWifi), dialogMessage());
		assertEquals("Home Net", cameras.apSetting("ssid"));
		// For the same network, this camera expects wktype "3", while the DIY8C test expects "4".
		assertEquals("3", cameras.apSetting("wktype"));
		assertEquals("pass word&1", cameras.apSetting("key"));
		// Exactly two requests: list the networks, then set the chosen one.
		assertEquals(Arrays.asList("GET /cgi-bin/listwifiap.cgi", "GET /cgi-bin/setwifiattr.cgi"), cameras.apReceived());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(setting.isFinishing());
	}

	@Test
	public void chiconyCameraJoinsTheChosenNetworkAndGoesToTheCloud() throws Exception
	{
		IpCamWifiSetting setting = openWifiSetting("H2-00A1B2");
		assertEquals("Home Net|Shop|Guest", rows(setting.getListView()));
		choose(setting, "Shop", "wep-key-42");
		assertEquals(setting.getString(R.string.reconnectWifi), dialogMessage());
		assertEquals("Shop", cameras.apSetting("ssid"));
		assertEquals("wep-key-42", cameras.apSetting("password"));
		// The cipher is not typed by the user; it comes with the "Shop" network from the scan.
		assertEquals("WEP", cameras.apSetting("cipher"));
		assertEquals("cloud", cameras.apSetting("mode"));
		// Order: log in, scan, read cloud info, send the setup, then the GOCLOUD command.
		assertEquals(Arrays.asList("POST /CGI/CameraLogin", "GET /CGI/ScanAP", "GET /CGI/CloudmodeInfo", "POST /CGI/CloudmodeSetup",
				"POST /CGI/RemoteControl GOCLOUD"), cameras.apReceived());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(setting.isFinishing());
	}

	@Test
	public void chiconyBackBeforeSettingLogsOut() throws Exception
	{
		IpCamWifiSetting setting = openWifiSetting("Home Cam 7");
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back needs both the down and the up event. Before any setting, it makes the app send
		// LOGOUT, leaving the camera in "ap" mode with no SSID stored.
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitUntil(setting::isFinishing);
		assertEquals(Arrays.asList("POST /CGI/CameraLogin", "GET /CGI/ScanAP", "POST /CGI/RemoteControl LOGOUT"), cameras.apReceived());
		assertEquals("ap", cameras.apSetting("mode"));
		assertNull(cameras.apSetting("ssid"));
	}

	@Test
	public void chiconyComingBackListsEachNetworkOnce() throws Exception
	{
		IpCamWifiSetting setting = openWifiSetting("H2-00A1B2");
		leave(setting);
		comeBack(setting);
		waitLoaded();
		// After pausing and resuming, the list must still hold three networks, not a second copy
		// of each.
		assertEquals("Home Net|Shop|Guest", rows(setting.getListView()));
	}

	@Test
	public void chiconyCameraLostBeforeSettingEndsTheTask() throws Exception
	{
		IpCamWifiSetting setting = openWifiSetting("H2-00A1B2");
		// the phone drops off the camera's access point: the camera's setting cannot be read
		cameras.stop();
		// The pick must still end the setup task even though the camera no longer answers.
		choose(setting, "Shop", "wep-key-42");
		// the task ends and closes its progress
		waitLoaded();
	}

	@Test
	public void diy8cCameraJoinsTheChosenNetwork() throws Exception
	{
		IpCamWifiSetting setting = openWifiSetting("DIY8C-31C7");
		assertEquals("Home Net|Shop|Guest", rows(setting.getListView()));
		choose(setting, "Home Net", "h0me/pw");
		assertEquals(setting.getString(R.string.reconnectWifi), dialogMessage());
		assertEquals("Home Net", cameras.apSetting("ssid"));
		assertEquals("4", cameras.apSetting("wktype"));
		assertEquals("2", cameras.apSetting("AuthMode"));
		assertEquals("0", cameras.apSetting("EncrypType"));
		assertEquals("1", cameras.apSetting("enable"));
		assertEquals("h0me/pw", cameras.apSetting("wifikey"));
		// Same paths as the IPCAM camera, but both requests are POSTs.
		assertEquals(Arrays.asList("POST /cgi-bin/listwifiap.cgi", "POST /cgi-bin/setwifiattr.cgi"), cameras.apReceived());
	}

	@Test
	public void cancelKeepsTheLoginScreen() throws Exception
	{
		joinCameraAp("IPCAM-AP-4F21");
		Activity login = launch();
		assertEquals(login.getString(R.string.askSelectWifi), dialogMessage());
		// Declining closes the dialog, starts nothing, keeps the login screen open and sends no
		// request to the camera.
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertEquals(0, cameras.apReceived().size());
		// The ordinary login still leads to the device list afterwards.
		typeLogin(login, "demo", "demo1234");
		next(login, DeviceList.class);
	}
}
