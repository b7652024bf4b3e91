/*
 * Checks the Google account screen of Settings: the Drive account and quota it shows, and what
 * picking an account in the account chooser changes on the server. openGoogleInfo logs in and taps
 * the Google Account row; text reads a TextView by id. An account with Drive entries gets a Change
 * Account button and switches accounts; an account without them gets an Activate button, and
 * cancelling its chooser sends nothing.
 */
package com.almevio.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.sva201.AppRun;
import com.almevio.sva201.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GoogleInfoTest extends AppRun
{
	@Test
	public void driveAccountShowsAndChanges() throws Exception
	{
		// The login below uses this password, so its & has to reach the server intact.
		sat.put("account.demo.pwd", "demo&1234");
		GoogleInfo info = openGoogleInfo("demo", "demo&1234");
		// The button reads Change Account only once the screen has loaded the account's Drive
		// details.
		waitUntil(() -> text(info, R.id.buttonActivate).equals(info.getString(R.string.changeAccount)));
		assertEquals("demo@example.com", text(info, R.id.textViewEmailAccount));
		assertEquals("6 / 15360 MB", text(info, R.id.textViewQuota));

		info.findViewById(R.id.buttonActivate).performClick();
		// The chooser's answer switches the Drive account; the server records the new address for
		// demo.
		pickAccount(info, "alice@example.com");
		waitUntil(() -> text(info, R.id.textViewEmailAccount).equals("alice@example.com"));
		assertEquals("0 / 15360 MB", text(info, R.id.textViewQuota));
		assertEquals(info.getString(R.string.changeAccount), text(info, R.id.buttonActivate));
		assertEquals("alice@example.com", sat.get("account.demo.drive"));
	}

	@Test
	public void withoutCloudEntriesAsksToActivateAndCancelChangesNothing() throws Exception
	{
		GoogleInfo info = openGoogleInfo("alice", "alice5678");
		waitUntil(() -> text(info, R.id.buttonActivate).equals(info.getString(R.string.activateAccount)));
		assertTrue(info.findViewById(R.id.buttonActivate).isEnabled());
		assertEquals("", text(info, R.id.textViewEmailAccount));

		info.findViewById(R.id.buttonActivate).performClick();
		// null answers the chooser as cancelled.
		pickAccount(info, null);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(info.getString(R.string.activateAccount), text(info, R.id.buttonActivate));
		// No request to this path was made: cancelling sends nothing to the server.
		assertEquals(0, sat.requests("/backstage_user.php"));
		assertNull(sat.get("account.alice.drive"));
	}

	/** Logs in, and opens Settings from the device list's menu, then its Google account row. */
	private static GoogleInfo openGoogleInfo(String user, String password) throws Exception
	{
		Setting setting = openSettings(logIn(user, password));
		ListView rows = setting.getListView();
		// The Settings list is filled later, so its rows are read only once it has an adapter.
		waitUntil(() -> rows.getAdapter() != null);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			View row = rows.getAdapter().getView(i, null, rows);
			if (((TextView) row.findViewById(R.id.itemName)).getText().toString().equals(setting.getString(R.string.googleAccountSetting)))
				rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
		}
		return next(setting, GoogleInfo.class);
	}

	private static String text(Activity activity, int id)
	{
		TextView view = (TextView) activity.findViewById(id);
		// A missing view reads as "", so a wait can poll before the layout holds the view without
		// a NullPointerException.
		return view == null ? "" : view.getText().toString();
	}
}
