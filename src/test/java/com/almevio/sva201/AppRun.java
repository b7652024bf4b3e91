package com.almevio.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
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

import standin.SatServer;

/** Base of the tests that drive the app from its start against the stand-in servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun
{
	protected SatServer sat;
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	@Before
	public void startServers() throws Exception
	{
		System.setProperty("sat.server", "127.0.0.1:80");
		sat = SatServer.start(80);
	}

	@After
	public void stopServers() throws InterruptedException
	{
		// the P2P manager thread outlives the test's activities: end it before the next test
		if (DeviceList.p2pManager != null)
		{
			DeviceList.p2pManager.stopThread();
			DeviceList.p2pManager.join(15000);
			DeviceList.p2pManager = null;
		}
		controllers.clear();
		sat.stop();
	}

	/** Starts the manifest's launcher activity the way the launcher does. */
	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
		Thread.sleep(1100);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the newest dialog once one shows (AlertDialog or the app's own), not a progress dialog. */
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

	/**
	 * Answers the Google account chooser the activity started for a result as the chooser does: with the picked
	 * account's name and type, or cancelled when account is null.
	 */
	public static void pickAccount(Activity activity, String account) throws Exception
	{
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null)
				.getComponent(), started[0].intent.getComponent());
		shadowOf(activity).getNextStartedActivity(); // the same start, in the list of all starts
		Intent result = account == null ? null
				: new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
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
		String html = page.replaceFirst("(?s)^.*?<html[^>]*>", "").replaceFirst("(?s)</html>.*$", "");
		client.onPageFinished(view, url);
		shadowOf(Looper.getMainLooper()).idle();
		Matcher script = Pattern.compile("javascript:\\s*window\\.(\\w+)\\.(\\w+)\\(document\\.getElementsByTagName\\('html'\\)\\[0\\]\\.innerHTML\\);")
				.matcher(shadowOf(view).getLastLoadedUrl());
		assertTrue(shadowOf(view).getLastLoadedUrl(), script.matches());
		Object bridge = shadowOf(view).getJavascriptInterface(script.group(1));
		bridge.getClass().getMethod(script.group(2), String.class).invoke(bridge, html);
		shadowOf(Looper.getMainLooper()).idle();
		return html;
	}
}
