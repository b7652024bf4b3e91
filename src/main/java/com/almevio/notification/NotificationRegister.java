/*
 * Registers the app for push messages through JPush or the C2DM registration intent, chosen by
 * SVA200Activity.notificationType. It reports a registration id to push_notify/reg.php on the
 * server. register needs the Context given to the constructor. sendRegistrationIdToServer is
 * static and reads only app-wide settings from SVA200Activity.
 */
package com.almevio.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.jpush.JpushUtil;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NotificationRegister {
	
	Context context;
	
	public NotificationRegister(Context context) {
		this.context = context;
	}
	
	// Register application for push notification (JPush or Google Cloud To Device Messaging)
	public void register() {
		//start to register
		LogManager.addLog("C2DM start registration, type=" + SVA200Activity.notificationType);
		// Only the exact value "jpush" picks JPush; any other type, including an empty one, goes
		// to the C2DM/GCM path.
		if(SVA200Activity.notificationType.equals("jpush")) {
			JpushUtil.init(context);
		} else {
			gcmRegister();
		}
	}
	
	private void gcmRegister() {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// sets the app name in the intent
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		//register the senderID
		String senderId = context.getString(R.string.gcmProjectId);
		registrationIntent.putExtra("sender", senderId);
		
		// Registration runs asynchronously; this call returns before any id exists.
		context.startService(registrationIntent);
	}
	
	public static void sendRegistrationIdToServer(String did, String rid, String type) {
		HttpResponse response;
		DefaultHttpClient client;
		HttpGet request;
		
		String url = "";
		if(SVA200Activity.httpsEnable) {
			//init 
			client = MySSLSocketFactory.createMyHttpClient();
			url = "https://";
		} else {
			//init 
			client = new DefaultHttpClient();
			url = "http://";
		}
		// Each value is URL-encoded, and device_os and ver are fixed. The request blocks on the
		// network, and Android rejects network calls on the main thread.
		request = new HttpGet(url + SVA200Activity.satAddr + "/push_notify/reg.php"
									+"?did=" + Uri.encode(did)
									+"&rid=" + Uri.encode(rid)
									+"&username=" + Uri.encode(SVA200Activity.getUserName())
									+"&device_os=android&ver=4"
									+"&notification_type=" + Uri.encode(type)
									+"&oem_id=" + Uri.encode(SVA200Activity.oemId)
									+"&domain=" + Uri.encode(SVA200Activity.appDomain));
		String retSrc = "";
		try {
			response = client.execute(request);
			retSrc = EntityUtils.toString(response.getEntity()); 
			
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The reply is only logged. After a caught exception it stays empty, and the caller is
		// never told.
		Log.d("sendRegistrationIdToServer", retSrc);
	}

}
