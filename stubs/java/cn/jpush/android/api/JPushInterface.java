// Stand-in for the JPush push SDK's cn.jpush.android.api.JPushInterface (the SDK is not served): keeps
// the push service's started/stopped state and hands out a registration id derived from the app and
// the device (package name and ANDROID_ID). No push server is contacted and no message arrives.
package cn.jpush.android.api;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class JPushInterface {

	private static boolean initialized = false;
	private static boolean stopped = false;

	public static synchronized void init(Context context) {
		initialized = true;
	}

	public static synchronized boolean isPushStopped(Context context) {
		return stopped;
	}

	public static synchronized void resumePush(Context context) {
		stopped = false;
	}

	public static synchronized void stopPush(Context context) {
		stopped = true;
	}

	// "" until init ran, as the SDK gives before its registration is done.
	public static synchronized String getRegistrationID(Context context) {
		if (!initialized)
			return "";
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = context.getPackageName() + "/" + androidId;
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	// The SDK counts activity sessions here for its statistics; the stand-in keeps none.
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
