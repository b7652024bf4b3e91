package com.almevio.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.setting.FirmwareUpdate;
import com.almevio.setting.Setting;
import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.videolan.vlc.android.TabView;

public class NotificationProcessTest extends AppRun
{
	/** Taps the newest notification: the host starts what its intent names. */
	static NotificationProcess tap() throws Exception
	{
		postedNotification().contentIntent.send();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NotificationProcess.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(NotificationProcess.class, started).setup().get();
	}

	/** The camera a live view was opened for. */
	static String liveViewOf(Activity from) throws Exception
	{
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(TabView.class.getName(), started[0].getComponent().getClassName());
		return DeviceListStructure.deviceList.get(started[0].getIntExtra("datumIndex", -1)).deviceName;
	}

	/** Logs in with Remember me ticked and leaves the app; returns the login screen of its next start. */
	static Activity rememberedLogin() throws Exception
	{
		Activity login = launch();
		((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(true);
		typeLogin(login, "demo", "demo1234");
		next(login, DeviceList.class);
		leave(login);
		return launch();
	}

	@Test
	public void tapOpensTheCamerasLiveView() throws Exception
	{
		logIn("demo", "demo1234");
		push("DVEV", FRONT_DOOR, "demo", "Motion detected");
		assertEquals("Front Door", liveViewOf(tap()));
	}

	@Test
	public void tapRefusesOfflineAndUnknownCameras() throws Exception
	{
		logIn("demo", "demo1234");
		push("DVEV", "0011223344A3", "demo", "Motion detected");
		tap();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.deviceOffline), dialogMessage());
		push("DOOR", "0011223344A5", "demo", "Door bell");
		tap();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.deviceNotMatch), dialogMessage());
	}

	@Test
	public void tapForAnotherGoogleAccountIsRefused() throws Exception
	{
		Activity login = launch();
		((Button) login.findViewById(R.id.buttonOpenId)).performClick();
		pickAccount(login, "demo@example.com");
		next(login, DeviceList.class);
		c2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cmd", "DVEV").putExtra("devicename", "Front Door")
				.putExtra("deviceuid", sat.get("camera.0011223344A1.uid")).putExtra("devicemac", FRONT_DOOR)
				.putExtra("user", "demo").putExtra("openid", "alice@example.com").putExtra("msg", "Motion detected"));
		tap();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.accountNotMatch), dialogMessage());
	}

	@Test
	public void tapOnNewFirmwareOpensFirmwareUpdate() throws Exception
	{
		logIn("demo", "demo1234");
		push("INUP", FRONT_DOOR, "demo", "2.1.4");
		Setting setting = next(tap(), Setting.class);
		next(setting, FirmwareUpdate.class);
	}

	@Test
	public void tapBeforeLoginLogsInWithTheRememberedAccount() throws Exception
	{
		rememberedLogin();
		push("DVEV", FRONT_DOOR, "demo", "Motion detected");
		SVA200Activity login = next(tap(), SVA200Activity.class);
		assertEquals("Front Door", liveViewOf(next(login, DeviceList.class)));
	}

	@Test
	public void tapBeforeLoginWithoutThatAccountOnlyTells() throws Exception
	{
		rememberedLogin();
		push("DVEV", LOBBY, "alice", "Motion detected");
		SVA200Activity login = next(tap(), SVA200Activity.class);
		assertEquals(login.getString(R.string.accountNotMatch), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(false);
		leave(login);
		push("DVEV", FRONT_DOOR, "demo", "Motion detected");
		next(tap(), SVA200Activity.class);
		assertEquals("There is a new event from Front Door.", dialogMessage());
	}
}
