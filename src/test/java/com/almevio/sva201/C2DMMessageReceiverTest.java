/*
 * Robolectric tests for push messages. After a login, the registration id that the app gets from
 * GCM or JPush must reach the account server along with the notification type and user name. Each
 * push command received must post a notification whose text and tap target depend on the command.
 * Each test starts the app, drives it through intents or the login screen, then polls
 * sat.pushRegistrations() or reads the posted Notification. Some tests set static fields of
 * SVA200Activity directly to reproduce what a login or build leaves behind, so those assignments
 * must come before the intent or login that reads them.
 */
package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;
import com.almevio.notification.NotificationProcess;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

public class C2DMMessageReceiverTest extends AppRun
{
	static String text(View view, int id)
	{
		// Casts the view found under id to TextView, so an id naming another kind of view throws
		// ClassCastException and an absent id throws NullPointerException.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void loginRegistersTheGcmIdWithTheServer() throws Exception
	{
		logIn("demo", "demo1234");
		String id = c2dmRegister();
		// Registration reaches the server off the test thread, so the test polls until this device
		// has an entry; reading straight away could return null.
		waitUntil(() -> sat.pushRegistrations().containsKey(DEVICE_ID));
		Map<String, String> registration = sat.pushRegistrations().get(DEVICE_ID);
		// The server must store under "rid" exactly the id the app was given when it registered.
		assertEquals(id, registration.get("rid"));
		assertEquals("gcm", registration.get("notification_type"));
		assertEquals("demo", registration.get("username"));
	}

	@Test
	public void registrationKeepsAUserNameWithASpace() throws Exception
	{
		// The account name contains a space; the final assertion checks that the server receives
		// "demo user" whole, as typed.
		sat.put("account.demo user.pwd", "demo1234");
		launch();
		SVA200Activity.loginType = SVA200Activity.satLogin; // what a login as "demo user" leaves
		SVA200Activity.userName = "demo user";
		// The registration intent is delivered as GCM would deliver it, so no login screen runs;
		// the receiver sees only the loginType and userName set just above.
		c2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91demo"));
		waitUntil(() -> sat.pushRegistrations().containsKey(DEVICE_ID));
		assertEquals("demo user", sat.pushRegistrations().get(DEVICE_ID).get("username"));
	}

	@Test
	public void jpushBuildRegistersTheJpushId() throws Exception
	{
		Activity login = launch();
		// Must be set before typeLogin, because the login path reads it to register with JPush
		// instead of GCM.
		SVA200Activity.notificationType = "jpush"; // what onCreate reads from a build whose notificationType is jpush
		typeLogin(login, "demo", "demo1234");
		next(login, DeviceList.class);
		waitUntil(() -> sat.pushRegistrations().containsKey(DEVICE_ID));
		Map<String, String> registration = sat.pushRegistrations().get(DEVICE_ID);
		// The expected id comes from the JPush library for the same context, so the test does not
		// fix its value.
		assertEquals(JPushInterface.getRegistrationID(login), registration.get("rid"));
		assertEquals("jpush", registration.get("notification_type"));
		assertEquals("demo", registration.get("username"));
	}

	@Test
	public void pushPostsTheNotification() throws Exception
	{
		launch();
		// Text is built as "Event from ", the camera's name, a period, a space and the message, so
		// FRONT_DOOR with "Motion detected" gives "Event from Front Door. Motion detected".
		push("DVEV", FRONT_DOOR, "demo", "Motion detected");
		Notification notification = postedNotification();
		assertEquals(R.layout.notification_marquee, notification.contentView.getLayoutId());
		// contentView is a RemoteViews; applying it into a throwaway FrameLayout inflates real
		// views whose text can then be read.
		View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("Notice", text(view, R.id.title));
		assertEquals("Event from Front Door. Motion detected", text(view, R.id.content));
		assertEquals(Uri.parse("android.resource://com.almevio.sva201/2131165185"), notification.sound);
		// Ties the number in the sound URI to the raw/notification resource, so the sound must be
		// the app's own notification file.
		assertEquals("com.almevio.sva201:raw/notification", RuntimeEnvironment.getApplication().getResources().getResourceName(2131165185));
	}

	@Test
	public void pushWithoutACameraPostsTheNotification() throws Exception
	{
		launch();
		// SMSG carries no camera, so the text is the message alone, without the "Event from"
		// prefix.
		c2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cmd", "SMSG").putExtra("msg", "Service notice"));
		View view = postedNotification().contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("Service notice", text(view, R.id.content));
	}

	@Test
	public void pushTextAndTapFollowTheCommand() throws Exception
	{
		launch();
		// Per the table, DOOR and INUP are camera events whose tap opens NotificationProcess, and
		// INUP shows a fixed firmware text instead of its message. FWUP, FWER and MSG show the
		// message alone, and their tap intent names no component.
		String[][] cases = {
				// cmd, msg, text, what a tap opens
				{"DOOR", "Door bell", "Event from Lobby. Door bell", NotificationProcess.class.getName()},
				{"INUP", "2.1.4", "Event from Lobby. New firmware is available", NotificationProcess.class.getName()},
				{"FWUP", "Firmware is ready", "Firmware is ready", null},
				{"FWER", "Firmware update failed", "Firmware update failed", null},
				{"MSG", "Service notice", "Service notice", null}};
		for (String[] c : cases)
		{
			push(c[0], LOBBY, "demo", c[1]);
			Notification notification = postedNotification();
			View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
			// c[0] is passed as the assertion message, so a failure names the command that broke.
			assertEquals(c[0], c[2], text(view, R.id.content));
			if (c[3] == null)
				assertNull(c[0], shadowOf(notification.contentIntent).getSavedIntent().getComponent());
			else
				assertEquals(c[0], c[3], shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}
}
