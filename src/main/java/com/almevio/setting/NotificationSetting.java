/*
 * Lets the user turn push notifications on or off with one checkbox, preset from the
 * "notification" flag in MyPrefsFile. Pressing Apply first registers, or unregisters using the
 * device's ANDROID_ID, according to the checkbox. It then stores the choice and closes the screen.
 */
package com.almevio.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.almevio.common.OnOneOffClickListener;
import com.almevio.notification.NotificationRegister;
import com.almevio.sva201.NotificationUnregister;
import com.almevio.sva201.R;

public class NotificationSetting extends Activity{
	CheckBox checkBoxNotification;
	Button buttonApply;
    public static final String PREF_NOTIFICATION = "notification"; 	

	private OnOneOffClickListener  buttonApplyOnClickListener = new OnOneOffClickListener(1000) {
		public void onOneClick(View v) {
			setNotification();
			// The checkbox value is stored after the register or unregister call, whatever that
			// call did.
			commitPref();
			this.reset();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification_setting);
		checkBoxNotification = (CheckBox)findViewById(R.id.checkBoxNotification);
		buttonApply = (Button)findViewById(R.id.buttonApply);
		buttonApply.setOnClickListener(buttonApplyOnClickListener);
		
		SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);		
		// A missing preference counts as enabled, so the checkbox starts checked.
		boolean hasNoti = pref.getBoolean(PREF_NOTIFICATION, true);
		checkBoxNotification.setChecked(hasNoti);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
   
	private void setNotification() {
		if (checkBoxNotification.isChecked() == true)
        	new NotificationRegister(this).register();
    	else {
	    	String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	    	new NotificationUnregister(android_id);
	    }
	}
	private void commitPref() {
		// commit writes synchronously before finish runs, using the same file and key that
		// onCreate reads.
		getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit().putBoolean(PREF_NOTIFICATION, checkBoxNotification.isChecked()).commit();
	}
}
