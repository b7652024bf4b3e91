package com.almevio.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.almevio.common.LogManager;
import com.almevio.common.Logout2root;
import com.almevio.openId.GoogleOpenId;
import com.almevio.sva201.MessageManagement;
import com.almevio.sva201.R;

/**
 * Asks whether to unlink the Google account the user is logged in with. OK forgets that login
 * and logs out to the login screen; Cancel goes back.
 */
public class UnlinkGoogle extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no layout: the activity only shows the dialog.
		askUnlink();
	}

	private void askUnlink() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
		builder.setTitle(MessageManagement.ASK_UNLINK_GOOGLE_TITLE);
		builder.setMessage(MessageManagement.ASK_UNLINK_GOOGLE_CONTENT);
		// Not cancelable, so Back cannot close the dialog and leave the empty activity on screen.
		// One of the two buttons must be chosen.
		builder.setCancelable(false);
		builder.setPositiveButton(MessageManagement.ASK_UNLINK_GOOGLE_POSITIVE,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						unlink();
					}
				});
		builder.setNegativeButton(MessageManagement.ASK_UNLINK_GOOGLE_NEGATIVE,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.create().show();
	}

	private void unlink() {
		LogManager.addLog("UnlinkGoogle, unlink " + GoogleOpenId.email);
		// The login screen clears the account data (GoogleOpenId, SVA200Activity.loginType) when
		// Logout2root brings it back; only the web sign-in cookies would outlive the logout.
		CookieManager cookieManager = CookieManager.getInstance();
		// This removes every cookie of the app's web views, not only the Google ones.
		if (cookieManager != null) cookieManager.removeAllCookie();
		new Logout2root(this);
	}
}
