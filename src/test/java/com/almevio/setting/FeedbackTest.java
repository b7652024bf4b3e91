/*
 * Drives the Feedback screen, reached from the Settings list after logging in, and checks what it
 * posts to the server and the dialog that follows. Each test opens the screen through
 * openFeedback, presses the send button and reads the outcome through result. The first test
 * inspects the posted fields and attached files the server recorded. The second stops the server
 * so the post fails, and starts it again in a finally block so the base class's teardown still
 * finds a running server to stop.
 */
package com.almevio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.SatServer;

public class FeedbackTest extends AppRun
{
	/**
	 * Runs before each test, so every screen the test opens sees external storage as mounted.
	 */
	@Before
	public void mountStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static Feedback openFeedback() throws Exception
	{
		Setting setting = openSettings(logIn("demo", "demo1234"));
		ListView list = setting.getListView();
		SettingTest.click(list, SettingTest.row(list, R.id.itemName, "Feedback"));
		return next(setting, Feedback.class);
	}

	/** The message of the dialog that follows the sending one. */
	private static String result() throws InterruptedException
	{
		// A ProgressDialog shown while sending is skipped: the wait ends only once the latest
		// dialog is of another kind, and dialogMessage then reads its text.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return dialogMessage();
	}

	@Test
	public void sendPostsTheTypedTextWithTheReportAndTheLogs() throws Exception
	{
		Feedback feedback = openFeedback();
		EditText text = (EditText) feedback.findViewById(R.id.editTextFeedback);
		// The box starts with a prompt line that ends in a newline, and the typed text is appended
		// after it.
		assertEquals("Please tell us about your problem with SVA201:\n", text.getText().toString());
		text.append("The live view of Garage stops after a minute.");
		feedback.findViewById(R.id.buttonFeedback).performClick();

		assertEquals("Success", result());
		Map<String, String> sent = sat.lastFeedback();
		// The newline typed after the prompt arrives as <br> in the posted message, which goes on
		// with device details such as the time zone and the app version.
		assertTrue(sent.get("message"), sent.get("message").startsWith(
				"Please tell us about your problem with SVA201:<br>The live view of Garage stops after a minute.<br>Time Zone: "));
		assertTrue(sent.get("message"), sent.get("message").contains("<br>APP version: 1.1.15<br>"));
		assertEquals("demo", sent.get("name"));
		// the log files, not the logger's lock file
		List<String> files = new ArrayList<String>();
		// Attachments come as n_attachments plus one userfile0, userfile1, ... field per file
		// name; the loop collects those names.
		for (int i = 0; i < Integer.parseInt(sent.get("n_attachments")); i++)
			files.add(sent.get("userfile" + i));
		assertTrue(files.toString(), files.contains("log_android.txt") && !files.contains("log_android.txt.lck"));
		// The log file's bytes as the server received them must hold the log's start marker.
		assertTrue(new String(sat.lastFeedbackFiles().get("log_android.txt"), StandardCharsets.UTF_8).contains("---log start---"));
		// Confirming the success dialog closes the Feedback screen.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void aReportTheServerDoesNotTakeShowsFeedbackFailAndStays() throws Exception
	{
		Feedback feedback = openFeedback();
		// With the server stopped the post cannot succeed, so the screen shows its failure message
		// instead.
		sat.stop();
		try
		{
			feedback.findViewById(R.id.buttonFeedback).performClick();
			assertEquals("The feedback could not be sent.", result());
			pressDialog(DialogInterface.BUTTON_POSITIVE);
			// After a failure, confirming the dialog leaves the screen open.
			assertFalse(feedback.isFinishing());
		}
		finally
		{
			// The base class's teardown calls sat.stop(), so a new server on the same port is
			// started here whether or not the assertions passed.
			sat = SatServer.start(80);
		}
	}
}
