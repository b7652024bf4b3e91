/*
 * Asks the push-notification server to drop a device's registration with one GET request made on a
 * thread that the constructor starts, so construction does not wait on the network. After the
 * request, the thread stops JPush when the notification type is "jpush". This happens whether or
 * not the request failed. Scheme, server address, user name and domain come from static fields of
 * SVA200Activity when the request is built.
 */
package com.almevio.sva201;

import android.net.Uri;
import android.util.Log;

import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.jpush.JpushUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NotificationUnregister 
{
	public NotificationUnregister(String id)
	{		
		new SendUnregister(id).start();
		LogManager.addLog("C2dmUnregister, id: " + id);
	}
	
    private void unregister(String id)
    {
    	DefaultHttpClient httpClient;
		String http = null;
		if(SVA200Activity.httpsEnable){
			httpClient = MySSLSocketFactory.createMyHttpClient();
			http = "https://";
		}
		else{
			httpClient = new DefaultHttpClient();
			http = "http://";
		}
    	// Each variable query value is URI-encoded, so an & or a space in the id or user name
    	// cannot break up the query.
    	HttpGet httpRequest = new HttpGet(http+SVA200Activity.satAddr+"/push_notify/reg.php?did="+Uri.encode(id)+"&username="+Uri.encode(SVA200Activity.getUserName())+"&domain="+Uri.encode(SVA200Activity.appDomain)+"&device_os=android"+"&unreg=haha");
    	HttpResponse httpResponse = null;
    	String ret = null;
		try {
			httpResponse = httpClient.execute(httpRequest);
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// ret stays null when the request throws, and + "" turns it into the text "null" for the
		// log.
		Log.d("unregister", ret + "");
    }
    
    private class SendUnregister extends Thread
    {
    	private String deviceId;
    	
    	public SendUnregister(String id)
    	{
    		deviceId = id;
    	}
    	
		public void run() 
		{
			unregister(deviceId);
			 if(SVA200Activity.notificationType.equals("jpush"))
		    	{
		    		JpushUtil.stopPush();
		    	}
		}	
    }
}
