/*
 * Inspects the HTML of a login or authorization page and reports the outcome as a broadcast
 * intent. A page containing falseStr reports failure and one containing trueStr reports success.
 * falseStr is checked first, so it wins when both appear. Otherwise, if GoogleOpenId.email is set
 * and the page does not contain it, a "not_login" action is broadcast, or for googleDriveAuth a
 * one-time "logout" action.
 */
package com.almevio.webView;

import android.content.Context;
import android.content.Intent;

import com.almevio.openId.GoogleOpenId;

import java.util.concurrent.atomic.AtomicBoolean;

public class GetWebHtml {
	private AtomicBoolean isLogout = new AtomicBoolean(false);
	private Context context;
	private String trueStr;
	private String falseStr;
	
	public GetWebHtml(Context context, String trueStr, String falseStr) {
		this.context = context;
		this.trueStr = trueStr;
		this.falseStr = falseStr;
	}
	
	public void googleLogin(String html) {
		if(html.contains(falseStr))
			broadcastMessage(false);
		else if(html.contains(trueStr))
			broadcastMessage(true);
		else if(GoogleOpenId.email != null && !html.contains(GoogleOpenId.email))
			broadcastMessage("not_login");	
	}
	
	public void googleDriveAuth(String html) {
		if(html.contains(falseStr))
			broadcastMessage(false);
		else if(html.contains(trueStr))
			broadcastMessage(true);
		else if(GoogleOpenId.email != null && !html.contains(GoogleOpenId.email)) {
			// compareAndSet lets the "logout" broadcast fire at most once per instance, even when
			// pages arrive on several threads.
			if(isLogout.compareAndSet(false, true))
				broadcastMessage("logout");
		}
	}
	
	/**
	 * Both overloads send the same action; receivers tell them apart by whether the extra is the
	 * boolean "isSuccess" or the string "action".
	 */
	private void broadcastMessage(boolean isSuccess) {
		Intent intent = new Intent();
		intent.setAction("org.videolan.vlc.android.googleAuthReceiver.BROADCAST_ACTION");
		intent.putExtra("isSuccess", isSuccess);
		context.sendBroadcast(intent);
	}
	
	private void broadcastMessage(String action) {
		Intent intent = new Intent();
		intent.setAction("org.videolan.vlc.android.googleAuthReceiver.BROADCAST_ACTION");
		intent.putExtra("action", action);
		context.sendBroadcast(intent);
	}	
}
