/*
 * Asks for a camera user name and password before a download starts. Constructing the class shows
 * the dialog at once. OK copies both fields onto the given DownloadFile and executes it, while
 * Cancel only closes the dialog, so the download starts only through OK.
 */
package com.almevio.eventList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.almevio.sva201.DownloadFile;
import com.almevio.sva201.R;

public class AskAccount {
	Context context;
	DownloadFile downloadFile;

	public AskAccount(Context context, DownloadFile downloadFile) {
		this.context = context;
		this.downloadFile = downloadFile;
		showDialog();
	}

	private void showDialog() {
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.ask_account, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.Oem_dialog);

		alert.setTitle(context.getString(R.string.cameraLogin));
		alert.setView(textEntryView);

		// Back presses and outside taps do not close it, so one of the two buttons has to be used.
		alert.setCancelable(false);
		alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText mUserText = (EditText) textEntryView.findViewById(R.id.editTextUser);
				String user = mUserText.getText().toString();
				
				EditText mPwdText = (EditText) textEntryView.findViewById(R.id.editTextPwd);
				String pwd = mPwdText.getText().toString();
				
				Log.d("AskAccount", "user=" + user);
				
				// Both fields are assigned before execute so they are in place when the task
				// starts.
				downloadFile.userName = user;
				downloadFile.password = pwd;
				downloadFile.execute();
			}
		});
		alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			// Does nothing beyond the dialog closing, which leaves the download unstarted.
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}
}
