/*
 * Hosts a full-screen WebView that takes the user through the server's Google authorization page,
 * then reports success or failure in a dialog. openWeb runs from onCreate after the broadcast
 * receiver is registered. It builds the auto-login URL and wires a WebViewClient whose page events
 * drive two shared flags. isLoading keeps the Loading spinner task polling while a page loads.
 * isLogout moves from -1 to 0 when a logout broadcast tears the WebView down, and the spinner
 * task's completion moves it to 1 and calls logout. Finished pages hand their HTML to one
 * GetWebHtml object, through a JavaScript interface or a URL-navigation fallback.
 */
package com.almevio.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.almevio.common.Logout2root;
import com.almevio.common.OemHost;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.openId.GoogleOpenId;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;
import com.almevio.webView.GetWebHtml;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleSetting extends Activity{
	WebView webView;
	private GoogleAuthReceiver googleAuthReceiver;
	/**
	 * Static, so once set for a release string containing "2.3" it stays true for every later
	 * instance in the process. While true, the JavaScript interface is not registered and page
	 * HTML travels through the URL fallback instead.
	 */
	private static boolean javascriptInterfaceBroken = false;
	/**
	 * True while a page is loading. The Loading task polls it, and onPageStarted uses
	 * compareAndSet so only one spinner task is started at a time.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);
	/**
	 * -1 means no logout has been requested; only in that state does onPageStarted start a
	 * spinner.
	 */
	private AtomicInteger isLogout = new AtomicInteger(-1);//0:ready to logout,1:logout done
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new OemHost().checkOemHost(this);
		
		// The receiver is registered here and unregistered in onDestroy, so the two calls must
		// stay paired.
		registerMessage();
		openWeb();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(googleAuthReceiver);
		super.onDestroy();
	}
	@SuppressLint("SetJavaScriptEnabled")
	public void openWeb(){
		// A failure reading the release string is ignored and leaves the flag false.
		try
		{
			if(Build.VERSION.RELEASE.contains("2.3"))
			{
				javascriptInterfaceBroken = true;
			}
		}
		catch(Exception ex)
		{

		}
		String url;
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		CookieSyncManager.createInstance(this);
		setContentView(webView);
		// The same instance serves both the JavaScript interface and the fallback in
		// shouldOverrideUrlLoading, so both paths reach one googleDriveAuth.
		final GetWebHtml classBeBindedToJS = new GetWebHtml(GoogleSetting.this,"window.close()","\"status\":\"fail\"");//for pass window message
		if(!javascriptInterfaceBroken) {
			webView.addJavascriptInterface(classBeBindedToJS, "androidGoogleAuth");
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Clearing the flag here ends the Loading task's poll within about one second.
				isLoading.set(false);
				// A denied consent shows the failure dialog and skips the HTML hand-off.
				if(url.contains("error=access_denied")) 
					showAuthFinishDialog(false);
				else if(!javascriptInterfaceBroken)
					view.loadUrl("javascript:window.androidGoogleAuth.googleDriveAuth(document.getElementsByTagName('html')[0].innerHTML);");
				else if(GoogleOpenId.email != null || !url.toLowerCase(Locale.US).contains("logout")) {
					String handleGingerbreadStupidity = "javascript: var html = document.getElementsByTagName('html')[0].innerHTML;"+
							"javascript:window.location='http://androidGoogleAuth:googleDriveAuth:;' + html;";
					view.loadUrl(handleGingerbreadStupidity);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// Interception happens only in fallback mode; every other URL returns false and
				// loads normally.
				if (javascriptInterfaceBroken && url.contains("androidGoogleAuth")) {
					StringTokenizer st = new StringTokenizer(url,":");
					st.nextToken();	//"http"
					st.nextToken();	//"androidGoogleAuth"
					String function = st.nextToken();
					// The HTML is the text after the first ":;" up to any next one; with nothing
					// after it, html stays empty.
					String[] temp = url.split(":;");
					String html = "";
					if (temp.length > 1)
						html = temp[1];
					if (function.equals("googleDriveAuth")) {
						classBeBindedToJS.googleDriveAuth(html);
					}
					// Returning true stops the WebView from loading the fake URL, even when the
					// function name is not recognized.
					handled = true;
				}
				return handled;
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				Log.e("GoogleSetting", "Received SSL error" + error.toString());
				AlertDialog.Builder builder = new AlertDialog.Builder(GoogleSetting.this);
				builder.setMessage(R.string.notification_error_ssl_cert_invalid);
				builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// the page is not loaded over an invalid certificate
						handler.cancel();
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
						// Cancel also leaves the activity through onBackPressed.
						onBackPressed();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			};

			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon){
				// Once a logout has begun, isLogout is no longer -1 and page starts show no
				// spinner.
				if(isLogout.get()==-1) {
					if(isLoading.compareAndSet(false, true))
						new Loading().execute();
				}
			};
		});
		// Both branches call auto_login.php with google_auth=true. The HTTPS branch sends the
		// URL-encoded password, while the plain branch sends a key and hash instead.
		if(SVA200Activity.googleEnable && SVA200Activity.httpsEnable)
			url = "https://"+SVA200Activity.oemHost+"/auto_login.php?user="+Uri.encode(SVA200Activity.getUserName())+"&pwd="+
					Uri.encode(SVA200Activity.getPassword())+"&google_auth=true";
		else
		{
			// Example: user "a", password "p" and 1400654315 seconds give key=1400654315 and
			// hash=md5("a1400654315p").
			Long tsLong = System.currentTimeMillis()/1000;
			String ts = tsLong.toString();
			String hash = SVA200Activity.md5(SVA200Activity.getUserName()+ts+SVA200Activity.getPassword());
			url = "http://"+SVA200Activity.oemHost+"/auto_login.php?user="+Uri.encode(SVA200Activity.getUserName())+"&key="+ts+"&hash="+hash+"&google_auth=true";
		}
		webView.loadUrl(url);
	}
	private void registerMessage(){
		googleAuthReceiver = new GoogleAuthReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GoogleAuthReceiver.BROADCAST_ACTION);
		registerReceiver(googleAuthReceiver, intentFilter);
	}
	private void logout() {
		new Logout2root(this);
	}
	private void showAuthFinishDialog(final boolean isSuccess) {
		if(webView != null) {
			// Hiding the WebView leaves only the dialog visible, and because the dialog is not
			// cancelable, OK is the only way out.
			webView.setVisibility(View.INVISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
			builder.setTitle(getString(R.string.message));
			if (isSuccess)
				builder.setMessage(getString(R.string.googleAuthSuccess));
			else
				builder.setMessage(getString(R.string.googleAuthFail));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// On success with at least two device-list entries, the entry at index 1
					// supplies the cloudRefreshId for CheckGoogleActivate and this activity is not
					// finished here. Any other case closes the activity.
					if(isSuccess && DeviceListStructure.deviceList.size() > 1){
						new CheckGoogleActivate(GoogleSetting.this, DeviceListStructure.deviceList.get(1).cloudRefreshId);
					}
					else{
						GoogleSetting.this.finish();
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	private class GoogleAuthReceiver extends BroadcastReceiver {
		public final static String BROADCAST_ACTION = "org.videolan.vlc.android.googleAuthReceiver.BROADCAST_ACTION";
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing isSuccess extra counts as failure.
			final boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
			String action = intent.getStringExtra("action");
			if(action != null && action.equals("logout")){
				// compareAndSet makes the teardown run once even if several logout broadcasts
				// arrive. Clearing isLoading lets a running Loading task finish and perform the
				// logout.
				if(isLogout.compareAndSet(-1,0)) {
					webView.setVisibility(View.INVISIBLE);
					webView.stopLoading();
					webView.destroy();
					isLoading.set(false);
				}
			}
			else
				showAuthFinishDialog(isSuccess);
		}
	}
	class Loading extends AsyncTask<Void, Void, Void> {
		ProgressDialog loadingDialog;
		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(GoogleSetting.this,R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Polls once per second on the background thread, so dismissal lags the page finish by
			// up to a second; an interrupt only skips one sleep.
			while (isLoading.get()) {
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
			// Moving 0 to 1 makes logout run at most once per activity instance.
			if(isLogout.compareAndSet(0, 1)){
				logout();
			}
		}
	}
}
