/*
 * Logs the user out after shutting down the shared P2P manager in the background. Constructing the
 * object starts a task that shows a non-cancelable progress dialog, asks the manager to stop,
 * waits for it, clears the shared reference, then launches SVA200Activity. When no manager exists,
 * nothing happens at all, not even the navigation.
 */
package com.almevio.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.almevio.deviceList.DeviceList;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

public class Logout2root {
	Activity activity;
	
	public Logout2root(Activity activity_gets) {
		LogManager.addLog("Logout2root, start");
		activity = activity_gets;
		if (DeviceList.p2pManager != null) {
			new ReleaseResource(activity).execute();
		}
	}
	
	private void logout() {
		Intent intent = new Intent(activity, SVA200Activity.class);
		// CLEAR_TOP finishes any activities above an existing SVA200Activity in the task, so the
		// back stack does not keep the screens being left.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isInitial", false);
		activity.startActivity(intent);
	}
	
	class ReleaseResource extends AsyncTask<Void, Void, Void> {
		Activity activity;
		ProgressDialog loginDialog;
		
		public ReleaseResource(Activity activity_gets) {
			activity = activity_gets;
		}
		
		@Override
		protected void onPreExecute() {
            loginDialog = new ProgressDialog(activity, R.style.Oem_dialog);
            loginDialog.setTitle(activity.getString(R.string.logout));
            loginDialog.setMessage(activity.getString(R.string.wait));
            loginDialog.setIndeterminate(true);
            loginDialog.setCancelable(false);
            loginDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			int count = 0;
			DeviceList.p2pManager.stopThread();
			// Polls once a second; on the eleventh sleep count has reached 10 and the loop breaks,
			// so logout goes ahead after about eleven seconds even if the manager never reports
			// stopped.
			while(!DeviceList.p2pManager.getStopped()) {
				try {
					Thread.sleep(1000);
					if (count < 10)
						count++;
					else
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Cleared whether or not the manager reported stopping.
			DeviceList.p2pManager = null;
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the background wait, so the dialog is closed before
			// navigation begins.
			loginDialog.dismiss();
			logout();
		}
	}
}
