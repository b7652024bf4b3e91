/*
 * Constructing this object starts a background task at once: it shows a non-cancelable progress
 * dialog, logs in again to refresh the shared device list until the entry at index 1 reports a
 * cloud refresh id other than the given old token, then dismisses the dialog and finishes the
 * given activity. The activity is finished whether or not the id changed.
 */
package com.almevio.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.File;

public class CheckGoogleActivate {
    /**
     * Cloud refresh id seen before the refresh; the polling loop stops as soon as the list shows a
     * different, non-null id.
     */
    private String oldToken;
    private Activity context;

    public CheckGoogleActivate(Activity context, String oldToken) {
        this.context = context;
        this.oldToken = oldToken;

        // The caller needs no further call; the task also ends by finishing the activity passed in
        // here.
        new UpdateDevice().execute();
    }

    private void checkActivate() {
        AssetManager asset = context.getAssets();
        File license_fd = new File(context.getFilesDir(), "license");
        String filePath = license_fd.getAbsolutePath();
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);


        // Up to 10 login attempts; every miss, including the tenth, is followed by a 3000 ms
        // sleep, so a token that never changes costs about 30 s of waiting plus ten logins, and
        // the loop then ends silently.
        for (int i = 0; i < 10; i++) {

            /*
             * Log in again to refresh the device list and wait until the cloud token has changed
             */
            new GetDeviceList(context, SVA200Activity.getUserName(), SVA200Activity.getPassword(), wifiMan, false, SVA200Activity.loginType).login();

            // A null id counts as not yet refreshed, and an id equal to oldToken counts as
            // unchanged; only the remaining case stops the loop early.
            if (DeviceListStructure.deviceList.get(1).cloudRefreshId != null && !DeviceListStructure.deviceList.get(1).cloudRefreshId.equals(oldToken))
                break;

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
    }

    class UpdateDevice extends AsyncTask<Void, Void, Void> {
        ProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = new ProgressDialog(context, R.style.Oem_dialog);
            loadingDialog.setTitle(context.getString(R.string.updating));
            loadingDialog.setMessage(context.getString(R.string.wait));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);

            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Runs on the AsyncTask worker thread, so the blocking logins and sleeps do not stall
            // the dialog shown in onPreExecute.
            checkActivate();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            loadingDialog.dismiss();
            context.finish();
        }
    }
}
