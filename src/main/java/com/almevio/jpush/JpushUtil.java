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
		// The application context is kept, so holding it does not hold on to an activity.
		appContext = context.getApplicationContext();
		JPushInterface.init(appContext);
		// Push that was stopped by stopPush is started again on every init.
		if (JPushInterface.isPushStopped(appContext))
			JPushInterface.resumePush(appContext);

		final String deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String registrationId = JPushInterface.getRegistrationID(appContext);
		LogManager.addLog("jpush init, rid=" + registrationId);
		// Without a registration id nothing is sent this time. A later init can send it.
		if (registrationId == null || registrationId.length() == 0)
			return;

		// Callers run on the UI thread; the request goes out on its own thread.
		new Thread() {
			@Override
			public void run() {
				NotificationRegister.sendRegistrationIdToServer(deviceId, registrationId, "jpush");
			}
		}.start();
	}

	public static void stopPush() {
		if (appContext != null)
			JPushInterface.stopPush(appContext);
	}
}
