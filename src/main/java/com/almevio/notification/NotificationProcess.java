/*
 * Handles a tapped push notification using deviceUid, openid and cmd from the launching intent.
 * Without a login it restarts the main activity. With a login, alert and door-call events open the
 * live view, and INUP opens settings for a firmware update. Event handling checks the Google
 * account, then checks that the device is listed, then checks that it is online. If a check fails,
 * it shows a non-cancelable dialog whose OK closes the activity.
 */
package com.almevio.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.almevio.common.LogManager;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.openId.GoogleOpenId;
import com.almevio.setting.InfoSystem;
import com.almevio.setting.Setting;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import org.videolan.vlc.android.TabView;

public class NotificationProcess extends Activity{
	private String deviceUid;
	private String openid;
	private String cmd;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = this.getIntent().getExtras();
        deviceUid = bundle.getString("deviceUid");
        openid = bundle.getString("openid");
        cmd = bundle.getString("cmd");
        
        //check if service started
		if(SVA200Activity.loginType == null) {
			Intent goLogo = new Intent(this, SVA200Activity.class);
			bundle.putBoolean("isNotification", true);
			bundle.putString("cmd", cmd);
			goLogo.putExtras(bundle);
			goLogo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goLogo);
			finish();
		} else if(cmd.equals("DVEV") || cmd.equals("DOOR")){
			//device alert event or door call
			deviceEvent(bundle);
		} else if(cmd.equals("INUP")){
			//notify firmware update
			InfoSystem.resetInfoSystemTime();
			firmwareUpdate();
		}
    }
	
	private void deviceEvent(Bundle bundle) {
		int index = getDeviceIndex();
		//check google account
		if(SVA200Activity.loginType.equals("GOOGLE_LOGIN") && 
			GoogleOpenId.email != null && 
			!GoogleOpenId.email.equals(openid)) {
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(NotificationProcess.this, R.style.Oem_dialog);
			dialog.setTitle(getString(R.string.notice));
			dialog.setMessage(getString(R.string.accountNotMatch));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}						
			});
			dialog.create().show();
		} else if(index == -1) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(NotificationProcess.this);
			dialog.setTitle(getString(R.string.notice));
			dialog.setMessage(getString(R.string.deviceNotMatch));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}						
			});
			dialog.create().show();
		} else if(DeviceListStructure.deviceList.get(index).deviceOnline == 1) {
			Intent goVlc = new Intent(this, TabView.class);
			// Passes the list position, not the uid, as datumIndex, together with the original
			// extras.
			bundle.putInt("datumIndex", index);
			goVlc.putExtras(bundle);
			startActivity(goVlc);
			finish();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(NotificationProcess.this, R.style.Oem_dialog);
			dialog.setTitle(getString(R.string.message));
			dialog.setMessage(getString(R.string.deviceOffline));
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}						
			});
			dialog.create().show();
		}
	}
	
	/**
	 * A linear search that returns the first device whose uid equals the notification's, or -1 if
	 * none does; a null deviceUid never matches.
	 */
	private int getDeviceIndex() {
		int index = -1;
		for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
			if (DeviceListStructure.deviceList.get(i).deviceUid.equals(deviceUid)) {
				LogManager.addLog("NotificationProcess, get notification device");
				index = i;
				break;
			}
		}
		return index;
	}
	
	private void firmwareUpdate() {
		Intent intent = new Intent(this, Setting.class);
		// A fresh bundle carries only cmd FWUP, so none of the notification's extras reach
		// settings.
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "FWUP");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
