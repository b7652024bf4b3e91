package com.almevio.sva201;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.GetDeviceList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import standin.SatServer;

/** Base of the tests that drive the app from its start against the stand-in servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun
{
	protected SatServer sat;

	@Before
	public void startServers() throws Exception
	{
		System.setProperty("sat.server", "127.0.0.1:80");
		sat = SatServer.start(80);
		// the camera search goes to loopback instead of the LAN broadcast address
		RuntimeEnvironment.getApplication().getSharedPreferences(SVA200Activity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("cameraSearchAddress", "127.0.0.1").commit();
	}

	@After
	public void stopServers() throws InterruptedException
	{
		sat.stop();
		// the app's process ends: its P2P manager stops as at logout, and the next login is a first one
		if (DeviceList.p2pManager != null)
		{
			DeviceList.p2pManager.stopThread();
			for (int i = 0; i < 100 && !DeviceList.p2pManager.getStopped(); i++)
				Thread.sleep(100);
			DeviceList.p2pManager = null;
		}
		GetDeviceList.tempDevice = "";
		GetDeviceList.tempSharedDevice = "";
	}

	/** Starts the manifest's launcher activity the way the launcher does. */
	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, letting background work go on meanwhile. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits for the activity to start another, and starts that one as the host would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception
	{
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(expected.getName()));
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/** Types the account into the login screen and presses Login. */
	public static void typeLogin(Activity login, String user, String password)
	{
		((EditText) login.findViewById(R.id.editName)).setText(user);
		((EditText) login.findViewById(R.id.editPW)).setText(password);
		((Button) login.findViewById(R.id.buttonLogin)).performClick();
	}

	/** The message of the newest dialog once one shows (AlertDialog or the app's own). */
	public static String dialogMessage() throws InterruptedException
	{
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Presses a button of the newest AlertDialog. */
	public static void pressDialog(int which)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row of a list on the screen with a finger (down, up), as the host delivers it. */
	public static void tapRow(ListView list, int position)
	{
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue("row " + position + " is not on the screen", row != null);
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Opens the activity's options menu and picks the item shown with this title. */
	public static void pressMenu(Activity activity, String title)
	{
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())))
			{
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Once an activity has finished, the host brings back the one below it (pause, restart, resume, stop, destroy). */
	public static void back(Activity finished, Activity below) throws InterruptedException
	{
		waitUntil(finished::isFinishing);
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(finished);
		host.callActivityOnRestart(below);
		host.callActivityOnStart(below);
		host.callActivityOnResume(below);
		host.callActivityOnStop(finished);
		host.callActivityOnDestroy(finished);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in from the launcher and returns the device list once its rows show. */
	public static DeviceList logIn(String user, String password) throws Exception
	{
		Activity login = launch();
		typeLogin(login, user, password);
		DeviceList list = next(login, DeviceList.class);
		waitUntil(() -> list.getListView().getAdapter().getCount() > 1);
		return list;
	}

	/** The position of the list's row that shows this text, or -1. */
	public static int rowOf(ListView list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (shows(list.getAdapter().getView(i, null, list), text))
				return i;
		return -1;
	}

	private static boolean shows(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
