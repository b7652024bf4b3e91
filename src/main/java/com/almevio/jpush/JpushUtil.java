package com.almevio.jpush;

import android.content.Context;
import android.provider.Settings;

import com.almevio.common.LogManager;
import com.almevio.notification.NotificationRegister;

import cn.jpush.android.api.JPushInterface;

/**
 * Starts and stops JPush for this app. init registers the JPush registration id with the SAT server
 * under the device's ANDROID_ID, the same id NotificationUnregister removes.
 */
public class JpushUtil {

	// Kept for stopPush, which gets no Context; null until init ran.
	private static Context appContext = null;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
		JPushInterface.init(appContext);
		if (JPushInterface.isPushStopped(appContext))
			JPushInterface.resumePush(appContext);

		final String did = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String rid = JPushInterface.getRegistrationID(appContext);
		LogManager.addLog("jpush init, rid=" + rid);
		if (rid == null || rid.length() == 0)
			return;

		// Callers run on the UI thread; the request goes out on its own thread.
		new Thread() {
			@Override
			public void run() {
				NotificationRegister.sendRegistrationIdToServer(did, rid, "jpush");
			}
		}.start();
	}

	public static void stopPush() {
		if (appContext != null)
			JPushInterface.stopPush(appContext);
	}
}
