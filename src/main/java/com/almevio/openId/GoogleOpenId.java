/*
 * Runs a web-based OpenID sign-in inside a WebView, then uses the resulting server session to
 * fetch a device account and log in. onCreate registers a broadcast receiver, reads notification
 * extras and loads the sign-in page. Each finished page hands its HTML to a GetWebHtml object and
 * captures the PHPSESSID cookie. On releases containing "2.3" the HTML travels through a made-up
 * URL caught in shouldOverrideUrlLoading; elsewhere it goes through a JavaScript interface. A
 * success broadcast starts loginSATTask, which reads account fields from backstage_status.php
 * using the saved cookie, logs in through GetDeviceList, then opens DeviceList or shows an error.
 */
package com.almevio.openId;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.almevio.common.CheckInternet;
import com.almevio.common.LogManager;
import com.almevio.common.OemHost;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;
import com.almevio.notification.NotificationRegister;
import com.almevio.setting.NotificationSetting;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;
import com.almevio.webView.GetWebHtml;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleOpenId extends Activity{
	
	WebView webView;
	/**
	 * Set in openWeb when the release string contains "2.3". It switches page-to-native delivery
	 * from addJavascriptInterface to URL interception.
	 */
	private static boolean javascriptInterfaceBroken = false;
	/**
	 * These fields are public static, so their values outlive this activity instance. While
	 * sessionId is non-null, onPageFinished skips cookie parsing.
	 */
	public static String sessionId = null;
	public static String account = null;
	public static String password = null;
	public static String email = null;
	
	/**
	 * Set false in loginSATTask when a notification login's expected email differs from the
	 * fetched one.
	 */
	public static boolean isAccountMatch = true;
	public static boolean isGetSatAccount = true;
	
	boolean isNotification = false;
	String deviceName = "";
	String notificationUid = "";
	String notificationMail = "";
	String notificationCmd = "";
	/**
	 * Cookie string of the last finished page, sent as the Cookie header by getSatAccount.
	 */
	String cookie = null;
	/**
	 * True while a page loads. onPageFinished clears it, which ends Loading's wait loop.
	 */
	private boolean isLoading = false;
	private GoogleAuthReceiver googleAuthReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new OemHost().checkOemHost(this);
		// Registered before the page loads, so any broadcast sent during sign-in is received.
		registerMessage();
		checkNotification();
		openWeb();
	}

	private void checkNotification() {
		Bundle bundle = getIntent().getExtras();
		// Bundle.getString returns null for absent keys, so these fields can become null when the
		// intent carries extras without them.
		if (bundle != null){
	        isNotification = bundle.getBoolean("isNotification", false);
			deviceName = bundle.getString("deviceName");
			notificationMail = bundle.getString("openid");
			notificationUid = bundle.getString("deviceUid");
			notificationCmd = bundle.getString("cmd");
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in registerMessage.
		unregisterReceiver(googleAuthReceiver);
		super.onDestroy();
	}
	
	private void registerMessage() {
		googleAuthReceiver = new GoogleAuthReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("org.videolan.vlc.android.googleAuthReceiver.BROADCAST_ACTION");
		registerReceiver(googleAuthReceiver, intentFilter);
	}
	
	/**
	 * Runs on loginSATTask's background thread. Returns true only for HTTP 200 with a status other
	 * than null, "null" or "false". In that case error_msg "a:b:c" sets account a, password b and
	 * email c. Network and JSON errors are printed and give false.
	 */
	private boolean getSatAccount() {
		boolean hasAccount = false;
		String prefix = "http://";
		if (SVA200Activity.httpsEnable) prefix = "https://";
		DefaultHttpClient httpclient = new DefaultHttpClient();
		String url = prefix + SVA200Activity.oemHost + "/backstage_status.php";
        HttpGet request = new HttpGet(url);
        // Reuses the WebView's cookie so the server sees the same signed-in session.
        request.setHeader("Cookie",cookie);
		try {
			HttpResponse response = httpclient.execute(request);
	        String retSrc = EntityUtils.toString(response.getEntity());
	        if( response.getStatusLine().getStatusCode() == 200 && retSrc != null ) {
	            JSONObject result;
				try {
					result = new JSONObject(retSrc);
					String status = result.getString("status");
					if (status != null && !status.equals("null") && !status.equals("false")) {
						// error_msg carries "account:password:email"
						String[] data = result.getString("error_msg").split(":");
						account = data[0];
						password = data[1];
						email = data[2];
						hasAccount = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return hasAccount;
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @SuppressLint("SetJavaScriptEnabled")
	public void openWeb() {
        try {
            if (android.os.Build.VERSION.RELEASE.contains("2.3")) {
            	javascriptInterfaceBroken = true;
            }
        } catch (Exception e) {}
        
        webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		// Creates the sync manager before CookieManager is used in onPageFinished.
		CookieSyncManager.createInstance(this);
        setContentView(webView);
		final GetWebHtml classBeBindedToJS = new GetWebHtml(this, "window.close()", "User has canceled authentication");
		if (!javascriptInterfaceBroken) {
			webView.addJavascriptInterface(classBeBindedToJS, "androidGoogleAuth");
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				isLoading = false;
				if (!javascriptInterfaceBroken) {
					// Calls googleLogin on the bound object with the innerHTML of the html
					// element.
					view.loadUrl("javascript:window.androidGoogleAuth.googleLogin(document.getElementsByTagName('html')[0].innerHTML);");
				} else {
					// Navigates to a made-up URL with the HTML appended after ":;", which
					// shouldOverrideUrlLoading intercepts instead of loading.
					String handleGingerbreadStupidity = "javascript: " +
					  "var html = document.getElementsByTagName('html')[0].innerHTML;" +
					  "javascript:" +
					  "window.location='http://androidGoogleAuth:googleLogin:;' + html;";
					view.loadUrl(handleGingerbreadStupidity);
				}
				
				// Splits on ";" and then on the first "=", so values containing "=" stay whole.
				// trim drops the space after each ";". For example, "a=1; PHPSESSID=xyz" yields
				// xyz.
				if (sessionId == null ) {
					cookie = CookieManager.getInstance().getCookie(url);
					if (cookie != null) {
						String[] pairs = cookie.split(";");
						for (int i = 0; i < pairs.length; i++) {
							String[] parts = pairs[i].split("=", 2);
							if (parts.length == 2 && parts[0].trim().equalsIgnoreCase("PHPSESSID")) {
								sessionId = parts[1];
							}
						}
					}
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = true;
				if (javascriptInterfaceBroken && url.contains("androidGoogleAuth")) {
					//sample url =	http://androidGoogleAuth:googleLogin:;(html code)
					StringTokenizer st = new StringTokenizer(url, ":");
					st.nextToken();
					st.nextToken();
					String function = st.nextToken();				
					String[] temp = url.split(":;");
					String html = "";
					if (temp.length > 1) {
						html = temp[1];
					}
					if (function.equals("googleLogin")) {
						classBeBindedToJS.googleLogin(html);
					}
				} else {
					// Returning false lets the WebView load every other URL normally.
					handled = false;
				}
				return handled;
			}
			
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler,
					SslError error) {
				        Log.e("GoogleSetting", "Received SSL error" + error.toString());
				        AlertDialog.Builder builder = new AlertDialog.Builder(GoogleOpenId.this);
				        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
				        builder.setPositiveButton("continue",  new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                handler.cancel();
				            }
				        });
				        // Cancel also leaves the screen through onBackPressed.
				        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                handler.cancel();
				                onBackPressed();
				            }
				        });
				        final AlertDialog dialog = builder.create();
				        dialog.show();
				}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// execute runs Loading.onPreExecute at once on this thread, setting isLoading.
				// Redirects that start before the page finishes therefore do not stack extra
				// dialogs.
				if (!isLoading) new Loading().execute();
			}
		});
		
		String prefix = "http://";
		if (SVA200Activity.httpsEnable) prefix = "https://";
		// The start URL comes from static host and OEM values, using https when httpsEnable is
		// set.
		String url = prefix + SVA200Activity.oemHost + "/google_openid.php?oem_id=" + SVA200Activity.oemId;
		webView.loadUrl(url);
    }
    
    /**
     * Shows a blocking dialog while the account fetch and login run in the background, then
     * chooses a screen in onPostExecute.
     */
    class loginSATTask extends AsyncTask<Void, Void, Void> {
    	ProgressDialog loginDialog;
    	
		@Override
		protected void onPreExecute() {
			loginDialog = new ProgressDialog(GoogleOpenId.this, R.style.Oem_dialog);
			loginDialog.setTitle(getString(R.string.loading));
			loginDialog.setMessage(getString(R.string.wait));
			loginDialog.setIndeterminate(true);
			loginDialog.setCancelable(false);
			loginDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			System.loadLibrary("p2pTunnel-jni");
			
			isGetSatAccount = getSatAccount();
			// With no account, all cookies are removed, so the next sign-in does not reuse the old
			// session.
			if (isGetSatAccount == false) {
	        	CookieManager cookieManager = CookieManager.getInstance();
	        	if (cookieManager != null) cookieManager.removeAllCookie();
			}
			else if (isNotification && !notificationMail.equals(email)) 
				isAccountMatch = false;
			else {
				// Logs in with the fetched account; onPostExecute judges the outcome from
				// DeviceListStructure.deviceList.
				WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				GetDeviceList task = new GetDeviceList(GoogleOpenId.this, account, password, wifiMan, true, "GOOGLE_LOGIN");
		    	task.login();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loginDialog.dismiss();
			// && binds tighter than ||, so this closes when a notification login's email did not
			// match or when no account was fetched.
			if (isNotification && !isAccountMatch || !isGetSatAccount) finish();
			else {
				// A non-empty device list counts as a successful login.
				if (DeviceListStructure.deviceList.size() > 0) {
					
					LogManager.addLog("login successfully");
					SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
					// Push registration defaults to on when the preference is unset.
					boolean push = settings.getBoolean(NotificationSetting.PREF_NOTIFICATION, true);
					if (push) {
						NotificationRegister nr = new NotificationRegister(GoogleOpenId.this);
						nr.register();
					}
					
					Intent intent = new Intent(GoogleOpenId.this, DeviceList.class);
					// Forwards the notification's device and command to DeviceList, then clears
					// the flag so later logins are treated as normal.
					if (isNotification) {
						LogManager.addLog("notofication login");
						intent.putExtra("isNotification", true);
						intent.putExtra("deviceUid", notificationUid);
						intent.putExtra("cmd", notificationCmd);
						isNotification = false;
					}
					startActivity(intent);
				} else if (CheckInternet.isConnectInternet == false){

					LogManager.addLog("cannot access google");
		        	DialogManagement dialog = new DialogManagement(GoogleOpenId.this, 
		        			getString(R.string.message), getString(R.string.connectFail), getString(R.string.ok), null);
		        	dialog.setCancelable(false);
		        	dialog.showDialog();
				} else{
					
					LogManager.addLog("login failed");
					AlertDialog.Builder builder = new AlertDialog.Builder(GoogleOpenId.this, R.style.Oem_dialog);
					builder.setTitle(getString(R.string.message));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(getString(R.string.loginFail));
					builder.setPositiveButton(getString(R.string.ok), null);
					builder.show();
				}
				// The activity closes after each of the three outcomes in this branch.
				finish();
			}
		}
    }
    
    /**
     * Keeps a progress dialog up until the page finishes, polling isLoading once a second off the
     * main thread.
     */
    class Loading extends AsyncTask<Void, Void, Void> {
    	ProgressDialog loadingDialog;
    	
		@Override
		protected void onPreExecute() {
			isLoading = true;
			loadingDialog = new ProgressDialog(GoogleOpenId.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			while (isLoading) {
				try {
					Thread.sleep(1000);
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
    
	private class GoogleAuthReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
			String action = intent.getStringExtra("action");
			// For notification logins, "not_login" shows a notice with the device name in place of
			// %DEVICE_NAME. It clears the flag so later broadcasts take the normal path.
			if (isNotification && action != null && action.equals("not_login")) {
				isNotification = false;
				DialogManagement dialog = new DialogManagement(GoogleOpenId.this, 
	        			getString(R.string.notice), getString(R.string.eventFromMessage).replace("%DEVICE_NAME", deviceName), getString(R.string.ok), null);
				dialog.showDialog();
			} else {
				if (isSuccess) {
					new loginSATTask().execute();
				} else {
					// Clearing sessionId makes the next onPageFinished read the cookie again.
					sessionId = null;
				}
			}
        }
    }
}
