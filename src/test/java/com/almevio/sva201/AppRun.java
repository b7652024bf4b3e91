package com.almevio.sva201;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraServer;
import standin.SatServer;

/** Base of the tests that drive the app from its start against the stand-in servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun
{
	protected SatServer sat;
	protected CameraServer cameras;

	@Before
	public void startServers() throws Exception
	{
		System.setProperty("sat.server", "127.0.0.1:80");
		sat = SatServer.start(80);
		cameras = CameraServer.start(sat);
	}

	@After
	public void stopServers()
	{
		cameras.stop();
		sat.stop();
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
}
