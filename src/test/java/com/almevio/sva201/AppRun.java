package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.GetDeviceList;
import com.almevio.deviceList.NewPwdList;
import com.almevio.setting.FirmwareUpdate;
import com.almevio.setting.Setting;

import org.videolan.vlc.android.TabView;

import standin.CameraServer;
import standin.SatServer;

/** Base of the tests that drive the app from its start against the stand-in servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun
{
	/** The device's ANDROID_ID, which every Android device has and Robolectric leaves unset. */
	public static final String DEVICE_ID = "5e2f0c7a91d3b468";
	/** The stand-in data's cameras (sat-data.properties), by their MAC. */
	public static final String FRONT_DOOR = "0011223344A1", GARAGE = "0011223344A2", LOBBY = "0011223344A4",
			PORCH = "0011223344A6", HALL = "0011223344A7";

	/**
	 * Each test gets fresh servers, started in startServers and stopped in stopServers.
	 */
	protected SatServer sat;
	protected CameraServer cameras;
	/**
	 * Holds only activities started through launch or next. leave, comeBack and back look
	 * activities up here, so others cannot be passed to them.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
	/**
	 * Their order matters, because endScreens tests state >= STARTED.
	 */
	private static final int CREATED = 0, STARTED = 1, RESUMED = 2;
	/** The test's activities the host has not destroyed, each with how far it has come (CREATED, STARTED, RESUMED). */
	private static final Map<Activity, Integer> alive = new LinkedHashMap<Activity, Integer>();

	@Before
	public void startServers() throws Exception
	{
		// This is registered before any activity starts, so alive sees every activity the test
		// creates.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Screens());
		// The host:port set here and the port passed to SatServer.start must agree (80 here).
		System.setProperty("sat.server", "127.0.0.1:80");
		sat = SatServer.start(80);
		// the camera search goes to loopback instead of the LAN broadcast address, the diy8c camera is the camera stand-in's
		RuntimeEnvironment.getApplication().getSharedPreferences(SVA200Activity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("cameraSearchAddress", "127.0.0.1").putString("diy8cAddress", "127.0.0.2:8080").commit();
		// The camera server is started after the SAT server and is given it.
		cameras = CameraServer.start(sat);
		// This is set before any activity starts, so the app reads DEVICE_ID as its ANDROID_ID.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
	}

	@After
	public void stopServers() throws InterruptedException
	{
		// Even if closing the screens throws, the statics are reset and the servers stopped, so
		// the next test can bind the same ports.
		try
		{
			endScreens();
		}
		finally
		{
			// the P2P manager thread outlives the test's activities: end it before the next test
			if (DeviceList.p2pManager != null)
			{
				DeviceList.p2pManager.stopThread();
				DeviceList.p2pManager.interrupt(); // ends its pause between rounds at once: no need to wait it out
				// Waits at most 15 s. The field is cleared whether or not the thread has ended.
				DeviceList.p2pManager.join(15000);
				DeviceList.p2pManager = null;
			}
			// Static state outlives the test in the same JVM. Each item is reset to what a fresh
			// process starts with.
			alive.clear();
			controllers.clear();
			GetDeviceList.lastDeviceListResponse = "";
			GetDeviceList.lastSharedDeviceListResponse = "";
			NewPwdList.newPwdList.clear();
			// this login's firmware list, which Settings would show at the next test's login until its own comes
			FirmwareUpdate.devices = null;
			// a test's OEM id for the SatManager stand-in; the next test starts with none
			System.clearProperty("sat.oem");
			endAsyncTasks();
			if (cameras != null)
				cameras.stop();
			sat.stop();
		}
	}

	/**
	 * The host ends the screens the test left open, and with them their threads (e.g. Firmware Update's list
	 * refresh, which would post to the next test's main looper).
	 */
	private static void endScreens()
	{
		// LinkedHashMap keeps first-insertion order even when a key is put again, so the reversed
		// list ends the newest activity first.
		List<Activity> open = new ArrayList<Activity>(alive.keySet());
		Collections.reverse(open);
		Instrumentation host = new Instrumentation();
		for (Activity activity : open)
		{
			Integer state = alive.get(activity);
			// Destroying a parent removes its tabs from alive during this loop, so a later lookup
			// can return null.
			if (state == null || activity.getParent() != null) // a tab's activity ends with its parent
				continue;
			// Each activity is taken only through the steps it still needs: from RESUMED pause,
			// stop and destroy; from CREATED only destroy.
			if (state == RESUMED)
				host.callActivityOnPause(activity);
			if (state >= STARTED)
				host.callActivityOnStop(activity);
			host.callActivityOnDestroy(activity);
		}
	}

	/**
	 * The host ends the app's process between runs, and with it the AsyncTasks still at work (e.g. the live
	 * view's wait for a tunnel the test's end has closed). Here they would outlive the test and hold up the next
	 * test's AsyncTasks, which queue behind them on AsyncTask's one serial executor: they are woken from their
	 * sleeps until that executor has run all it holds.
	 */
	private static void endAsyncTasks() throws InterruptedException
	{
		CountDownLatch drained = new CountDownLatch(1);
		// A latch queued last on the serial executor counts down only after every task queued
		// before it has run.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		long end = System.currentTimeMillis() + 60000;
		// Every 10 ms all AsyncTask threads are interrupted to wake them from their sleeps. After
		// 60 s the loop gives up without failing.
		while (!drained.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end)
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().startsWith("AsyncTask #"))
					thread.interrupt();
	}

	/** Keeps alive up to date as the host moves the test's activities through their lives. */
	private static class Screens implements Application.ActivityLifecycleCallbacks
	{
		public void onActivityCreated(Activity activity, Bundle state)
		{
			alive.put(activity, CREATED);
		}

		public void onActivityStarted(Activity activity)
		{
			alive.put(activity, STARTED);
		}

		public void onActivityResumed(Activity activity)
		{
			alive.put(activity, RESUMED);
		}

		public void onActivityPaused(Activity activity)
		{
			// Pausing drops a RESUMED activity back to STARTED, and stopping drops it to CREATED,
			// the reverse of resume and start.
			alive.put(activity, STARTED);
		}

		public void onActivityStopped(Activity activity)
		{
			alive.put(activity, CREATED);
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle state)
		{
		}

		public void onActivityDestroyed(Activity activity)
		{
			alive.remove(activity);
		}
	}

	/** Starts the manifest's launcher activity the way the launcher does. */
	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Goes through started so the controller is recorded for leave, comeBack and back.
		return started(Robolectric.buildActivity(cls, intent).setup());
	}

	private static <T extends Activity> T started(ActivityController<T> controller)
	{
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The user leaves the activity's screen for another one: the host pauses and stops it. */
	public static void leave(Activity activity)
	{
		controllers.get(activity).pause().stop();
	}

	/** The user comes back to the activity's screen: the host restarts and resumes it. */
	public static void comeBack(Activity activity)
	{
		controllers.get(activity).restart().resume();
	}

	/** Runs the main looper until the condition holds, letting background work go on meanwhile. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 50 ms for up to 30 s. The main looper is idled before each check, so work
		// posted to the UI is visible.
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
		// getNextStartedActivity removes each intent it returns. If an earlier start is still
		// queued, it is taken first and the class check fails.
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(expected.getName()));
		return started(Robolectric.buildActivity(expected, started[0]).setup());
	}

	/** Types the account into the login screen and presses Login. */
	public static void typeLogin(Activity login, String user, String password)
	{
		((EditText) login.findViewById(R.id.editName)).setText(user);
		((EditText) login.findViewById(R.id.editPW)).setText(password);
		((Button) login.findViewById(R.id.buttonLogin)).performClick();
	}

	/** Taps a view as a user would, more than a second after the last tap (the app's buttons ignore faster ones). */
	public static void tap(View view) throws InterruptedException
	{
		// 1100 ms is just over the one second within which the app ignores a second tap.
		Thread.sleep(1100);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks Settings in the device list's options menu. */
	public static Setting openSettings(DeviceList list) throws Exception
	{
		pickMenu(list, R.string.setting);
		return next(list, Setting.class);
	}

	/** The message of the newest dialog once one shows (AlertDialog or the app's own), not a progress dialog. */
	public static String dialogMessage() throws InterruptedException
	{
		// Requiring a standard message view skips dialogs that have none.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Waits until no progress dialog shows: the screen's background work has ended. */
	public static void waitLoaded() throws InterruptedException
	{
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	/** Presses a button of the newest AlertDialog. */
	public static void pressDialog(int which)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Answers the Google account chooser the activity started for a result as the chooser does: with the picked
	 * account's name and type, or cancelled when account is null.
	 */
	public static void pickAccount(Activity activity, String account) throws Exception
	{
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		// The start must be the system account chooser limited to Google accounts. The two are
		// compared by component.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null)
				.getComponent(), started[0].intent.getComponent());
		shadowOf(activity).getNextStartedActivity(); // the same start, in the list of all starts
		Intent result = account == null ? null
				: new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
		// A cancel returns RESULT_CANCELED with no data, as the chooser does.
		shadowOf(activity).receiveResult(started[0].intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Shows the page the WebView was last told to load. Robolectric's WebView neither loads pages nor runs
	 * JavaScript, so this plays both: the client hears the page start; the page is fetched with the cookies
	 * CookieManager holds for it and keeps those it sets; the client hears the page finish; then the script the
	 * client loaded into the page (javascript:window.OBJECT.METHOD(...innerHTML)) is run as the page runs it:
	 * METHOD of the JavaScript interface object registered as OBJECT gets the html element's inner HTML.
	 * Returns that HTML.
	 */
	public static String showPage(WebView view) throws Exception
	{
		String url = shadowOf(view).getLastLoadedUrl();
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, url, null);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream())
		{
			in.transferTo(body);
		}
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
			if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
				for (String set : header.getValue())
					CookieManager.getInstance().setCookie(url, set);
		String page = body.toString(StandardCharsets.UTF_8);
		// Keeps what lies between <html ...> and </html>, as innerHTML would. For example,
		// "<!DOCTYPE html><html lang=en><body>x</body></html>" gives "<body>x</body>".
		String html = page.replaceFirst("(?s)^.*?<html[^>]*>", "").replaceFirst("(?s)</html>.*$", "");
		// The client loads its script on page finish, so the URL is read only after this call and
		// an idle.
		client.onPageFinished(view, url);
		shadowOf(Looper.getMainLooper()).idle();
		Matcher script = Pattern.compile("javascript:\\s*window\\.(\\w+)\\.(\\w+)\\(document\\.getElementsByTagName\\('html'\\)\\[0\\]\\.innerHTML\\);")
				.matcher(shadowOf(view).getLastLoadedUrl());
		assertTrue(shadowOf(view).getLastLoadedUrl(), script.matches());
		Object bridge = shadowOf(view).getJavascriptInterface(script.group(1));
		// METHOD must be public and take exactly one String, or getMethod throws.
		bridge.getClass().getMethod(script.group(2), String.class).invoke(bridge, html);
		shadowOf(Looper.getMainLooper()).idle();
		return html;
	}

	/**
	 * Delivers a c2dm broadcast (REGISTRATION, RECEIVE) to the app as Google's service does: to the app's
	 * package, with the package as category, sent under the c2dm SEND permission the service holds.
	 */
	public static void c2dm(Intent message)
	{
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted so that the broadcast counts as sent by a holder of SEND.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		app.sendBroadcast(message.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays Google's c2dm service for the app's next REGISTER request: answers with a REGISTRATION broadcast
	 * carrying a registration id made for the requesting app and its sender id, and returns that id.
	 */
	public static String c2dmRegister() throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent[] request = new Intent[1];
		waitUntil(() -> {
			// Started services are drained until a REGISTER is found. Anything started before it
			// is dropped.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
				if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction()))
					return (request[0] = started) != null;
			return false;
		});
		String appPackage = ((PendingIntent) request[0].getParcelableExtra("app")).getCreatorPackage();
		String sender = request[0].getStringExtra("sender");
		assertTrue("no sender id", sender != null && !sender.isEmpty());
		// The id is made from package and sender, so the same pair always gets the same id:
		// "APA91" followed by the UUID's 32 hex digits without dashes.
		String id = "APA91" + UUID.nameUUIDFromBytes((appPackage + "/" + sender).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		c2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
		return id;
	}

	/** A push of the SAT server about a camera (by MAC) to a user, as c2dm delivers it. */
	public void push(String cmd, String mac, String user, String msg)
	{
		c2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cmd", cmd)
				.putExtra("devicename", sat.get("camera." + mac + ".name")).putExtra("deviceuid", sat.get("camera." + mac + ".uid"))
				.putExtra("devicemac", mac).putExtra("user", user).putExtra("openid", "").putExtra("msg", msg));
	}

	/** The newest notification the app has posted. */
	public static Notification postedNotification()
	{
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertTrue("no notification", !posted.isEmpty());
		// The newest notification is the last one in the list.
		return posted.get(posted.size() - 1);
	}

	/** Picks the item of the activity's options menu that has this title. */
	public static void pickMenu(Activity activity, int title)
	{
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title)))
			{
				shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/** The row at this position, scrolled to as the user would. */
	public static View rowAt(ListView list, int position)
	{
		// setSelection scrolls the row into view. Its child index is its position minus the first
		// visible position.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a row of a list on the screen with a finger (down, up), as the host delivers it. */
	public static void tapRow(ListView list, int position)
	{
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue("row " + position + " is not on the screen", row != null);
		// The touch lands at the middle of the row.
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down, a tap and not a long press. Advancing the clock 500
		// ms lets the click the list posts run.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Once an activity has finished, the host brings back the one below it (pause, restart, resume, stop, destroy). */
	public static void back(Activity finished, Activity below) throws InterruptedException
	{
		// Mirrors the host's order: the finished activity pauses before the one below resumes, and
		// is stopped and destroyed only after that.
		waitUntil(finished::isFinishing);
		controllers.get(finished).pause();
		comeBack(below);
		controllers.get(finished).stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in from the launcher and returns the device list it leads to (its rows show the account's cameras). */
	public static DeviceList logIn(String user, String password) throws Exception
	{
		Activity login = launch();
		typeLogin(login, user, password);
		return next(login, DeviceList.class);
	}

	/** Taps the quality icon of the camera's row in the device list and returns the screen it opens. */
	public static <T extends Activity> T tapQuality(DeviceList list, String camera, Class<T> screen) throws Exception
	{
		ListView rows = list.getListView();
		rows.getChildAt(rowOf(rows, camera) - rows.getFirstVisiblePosition()).findViewById(R.id.imageViewQuality).performClick();
		return next(list, screen);
	}

	/** Taps the camera's row of the device list and returns its tabs (TabView) once the live tab has loaded. */
	public static TabView openCamera(DeviceList list, String name) throws Exception
	{
		waitUntil(() -> rowOf(list.getListView(), name) >= 0);
		tapRow(list.getListView(), rowOf(list.getListView(), name));
		TabView tabs = next(list, TabView.class);
		// While any progress dialog shows, the live tab is still loading.
		waitUntil(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof ProgressDialog && dialog.isShowing())
					return false;
			return true;
		});
		return tabs;
	}

	/** Taps the tab with this label and returns the activity of the tab then shown. */
	public static Activity tab(TabView tabs, int label) throws InterruptedException
	{
		TabWidget widget = tabs.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++)
		{
			if (shows(widget.getChildTabViewAt(i), tabs.getString(label)))
			{
				// tap waits out the one-second gap, so consecutive tab switches register.
				tap(widget.getChildTabViewAt(i));
				return tabs.getCurrentActivity();
			}
		}
		throw new AssertionError("no tab " + tabs.getString(label));
	}

	/** The position of the list's row that shows this text, or -1. */
	public static int rowOf(ListView list, String text)
	{
		// Uses the adapter's views, so rows scrolled off screen are found too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (shows(list.getAdapter().getView(i, null, list), text))
				return i;
		return -1;
	}

	/**
	 * Depth-first search for any TextView whose text equals this text exactly.
	 */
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
