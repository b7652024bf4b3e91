/*
 * Resolves the server host to use for this OEM and stores it in the shared SVA200Activity.oemHost
 * field. getOemHost starts a thread that requests mobile_initialize.php from satAddr over HTTPS or
 * HTTP, reads the host from the JSON reply, and falls back to satAddr on any failure.
 * checkOemHost, when no host is set yet, shows a loading dialog while a task polls for one and
 * forces the fallback after about three seconds; the calling thread blocks until that task has
 * finished.
 */
package com.almevio.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OemHost {
	public void getOemHost() {
		new GetOemHost().start();
	}
	
	/**
	 * Returns false at once when a host is already set; otherwise it returns true once the task is
	 * done, since c.ret only becomes true there, and the sleep loop blocks the caller meanwhile.
	 */
	public boolean checkOemHost(Activity activity) {
		boolean ret = false;
		if (!checkOemHostValid()) {
			CheckOemHost c = new CheckOemHost(activity, ret);
			c.execute();
	        while (!c.ret) {
	        	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	        ret = c.ret;
		}
		return ret;
	}
	
	public boolean checkOemHostValid() {
		return (SVA200Activity.oemHost != null) && !SVA200Activity.oemHost.equals("");
	}
	
	private class GetOemHost extends Thread {
		public void run() {
			String ret = getOemHost();
			// A null or empty body, from an exception or a non-200 status, leads straight to the
			// satAddr fallback.
			if (ret != null && !ret.equals("")) {
				String host = getOemHost(ret);
				if (host != null && !host.equals(""))
					SVA200Activity.oemHost = host;
				else
					SVA200Activity.oemHost = SVA200Activity.satAddr;
			} else
				SVA200Activity.oemHost = SVA200Activity.satAddr;
		}
		
		private String getOemHost() {
			try
			{
				DefaultHttpClient httpClient;
				HttpGet httpget;
				// httpsEnable selects both the client built by MySSLSocketFactory and the https
				// scheme; the oem_id query carries SVA200Activity.oemId in both cases.
				if (SVA200Activity.httpsEnable) {
					httpClient = MySSLSocketFactory.createMyHttpClient();
					httpget = new HttpGet("https://" + SVA200Activity.satAddr + "/mobile_initialize.php?oem_id=" + SVA200Activity.oemId);
				} else {
					httpClient = new DefaultHttpClient();
					httpget = new HttpGet("http://" + SVA200Activity.satAddr + "/mobile_initialize.php?oem_id=" + SVA200Activity.oemId);
				}
			
			    HttpParams httpParameters = new BasicHttpParams();
			    // Set the timeout in milliseconds until a connection is established.
			    // The default value is zero, that means the timeout is not used.
			    int timeoutConnection = 3000;
			    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			    // Set the default socket timeout (SO_TIMEOUT)
			    // in milliseconds which is the timeout for waiting for data.
			    int timeoutSocket = 3000;
			    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
			    httpClient.setParams(httpParameters);
	
				HttpResponse response = httpClient.execute(httpget);
				if(response.getStatusLine().getStatusCode() == 200) {
					String ret = EntityUtils.toString(response.getEntity());
					return ret;
				}
			}
			 catch (IllegalArgumentException e)
			 {
			 	e.printStackTrace();
			 }
			 catch (ClientProtocolException e)
			 {
				e.printStackTrace();
			 }
			 catch (IOException e)
			 {
				e.printStackTrace();
			 }
			return null;
		}
		
		private String getOemHost(String ret) {
		    try {
				JSONObject obj = new JSONObject(ret);
			    // getString throws when status or host is missing, which lands in the catch and
			    // returns null; status is checked only for being non-empty, not for its value.
			    String status = obj.getString("status");
			    if (status != null && !status.equals("")) {
			    	String host = obj.getString("host");
			    	return host;
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	class CheckOemHost extends AsyncTask<Void, Void, Void> {
		Activity activity;
		/**
		 * volatile so the polling loop in checkOemHost sees the value written on the background
		 * thread.
		 */
		volatile Boolean ret;
		ProgressDialog loadingDialog;
		
		public CheckOemHost(Activity activity_gets, boolean ret_gets) {
			activity = activity_gets;
			ret = ret_gets;
		}
		@Override
		protected void onPreExecute() {
            loadingDialog = new ProgressDialog(activity, R.style.Oem_dialog);
            loadingDialog.setTitle(activity.getString(R.string.loading));
            loadingDialog.setMessage(activity.getString(R.string.wait));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			int count = 0;
			// Wait up to 3 seconds for the host, then fall back to satAddr
			while(!ret) {
				ret = checkOemHostValid();
				try {
					count++;
					if (count <= 3)
						Thread.sleep(1000);
					else {
						SVA200Activity.oemHost = SVA200Activity.satAddr;
						ret = true;
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
		}

	}
}
