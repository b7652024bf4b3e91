/*
 * Refreshes the device list behind a DeleteDevice screen. A non-cancelable progress dialog blocks
 * input, a GetDeviceList login runs off the UI thread with the user name, password and login type
 * held by SVA200Activity, and then the dialog closes and the screen redraws its device UI. The
 * dialog is created in onPreExecute so that onPostExecute can dismiss it.
 */
package com.almevio.deviceList;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

public class UpdateDeleteDevice extends AsyncTask<Void, Void, Void>
{
    ProgressDialog loginDialog;
    DeleteDevice context;

    public UpdateDeleteDevice(DeleteDevice context)
    {
        this.context = context;
    }

    @Override
    protected void onPreExecute()
    {
        loginDialog = new ProgressDialog(context, R.style.Oem_dialog);
        loginDialog.setTitle(context.getString(R.string.queryDeleteEvent));
        loginDialog.setMessage(context.getString(R.string.wait));
        loginDialog.setIndeterminate(true);
        loginDialog.setCancelable(false);
        loginDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        GetDeviceList task = new GetDeviceList(context, SVA200Activity.getUserName(), SVA200Activity.getPassword(), wifiMan, false, SVA200Activity.loginType);

        task.login();

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        loginDialog.dismiss();
        // Runs on the UI thread after login returns, whatever its outcome, since doInBackground
        // hands back no result.
        context.updateDeviceUi();
    }
}
