/*
 * Lets the user pick a new password, checks it on the device, and sends it to the server in a
 * background task that authenticates with the current stored credentials. The apply listener runs
 * checkPassword first, which stores the entry in the password field; changePwd later reads that
 * field on the worker thread. The task then decodes the JSON reply, shows the outcome and records
 * it in the static isSuccess. Only when that flag is true does pressing OK on the result dialog
 * hand off to Logout2root.
 */
package com.almevio.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.almevio.common.Logout2root;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SatSetting extends Activity {


	/**
	 * Reset to false when each task starts and set by onPostExecute, so it always reflects the
	 * latest attempt when the result dialog's button is pressed.
	 */
	public static boolean isSuccess = false;

	private Button mApply;
	private EditText mUser;
	private EditText mPassword;
	private EditText mConfirm;
	/**
	 * Written by checkPassword on the UI thread and read by changePwd in the background task, so
	 * checkPassword must run before the task is started.
	 */
	String password;

	private OnOneOffClickListener mApplyListener = new OnOneOffClickListener(
			1000) {
		@Override
		public void onOneClick(View v) {
			if (checkPassword() == false)
				showConfirmErrorDialog();
			else
				new ChangePassword().execute();

			reset();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sat_setting);
		setFunction();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};

	private void setFunction() {
		mUser     = (EditText)findViewById(R.id.editTextUser); 	mUser.setText(SVA200Activity.getUserName());
		mPassword = (EditText)findViewById(R.id.editTextPassword); 	mPassword.setHint(getString(R.string.password));
		mConfirm  = (EditText)findViewById(R.id.editTextConfirm); 	mConfirm.setHint(getString(R.string.confirmPassword));
		mApply    = (Button)findViewById(R.id.buttonApply);			mApply.setOnClickListener(mApplyListener);
	}

	public final Pattern USER_PWD_PATTERN = Pattern.compile(
			"[a-zA-Z0-9_-]{4,32}");
	/**
	 * Passes only when both fields hold the same text and all of it is 4 to 32 letters, digits,
	 * underscores or hyphens: "abcd" passes, while "abc" (too short) and "ab cd" (space) fail.
	 */
	private boolean checkPassword() {

		password = mPassword.getText().toString();
		String confirm = mConfirm.getText().toString();

		if (password == null || confirm == null
				|| !password.equals(confirm)
				|| USER_PWD_PATTERN.matcher(password).matches() == false){
			return false;
		}
		return true;
	}
	private void showConfirmErrorDialog() {
		DialogManagement dialogManagement = new DialogManagement(this,
				getString(R.string.message),getString(R.string.passwordNotMatch),
				getString(R.string.ok),
				null);
		dialogManagement.showDialog();
	}

	/**
	 * The scheme follows httpsEnable, and the new password travels as the pwd query parameter.
	 * Authentication uses the stored user name and current password, not the new one.
	 */
	private String changePwd() {
		String urlAuth;
		if (SVA200Activity.httpsEnable) {
			urlAuth = "https://";
		} else {
			urlAuth = "http://";
		}

		urlAuth += SVA200Activity.satAddr + "/backstage_basic_auth.php?pwd=" + password;

		return basicAuthQuery(urlAuth, SVA200Activity.getUserName(), SVA200Activity.getPassword(), password);

	}

	/**
	 * Returns the response body only for status 200. Any other status, or one of the caught
	 * exceptions (which are logged), returns null, and jsonDecode reports that as an unknown
	 * error.
	 */
	private String basicAuthQuery(String urlAuth, String user, String pwd, String newPwd) {

		String retSrc = null;

		try {

			DefaultHttpClient httpclient;

			if (SVA200Activity.httpsEnable) {
				httpclient = MySSLSocketFactory.createMyHttpClient();
			} else {
				httpclient = new DefaultHttpClient();
			}

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			// The credentials apply to any host and port, so basic auth is answered for whatever
			// server satAddr names.
			credentialsProvider.setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(user, pwd));
			httpclient.setCredentialsProvider(credentialsProvider);

			HttpPost request = new HttpPost(urlAuth);

			HttpResponse response = httpclient.execute(request);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// non-OK status leaves retSrc null
			} else {
				retSrc = EntityUtils.toString(response.getEntity());
			}
		} catch (java.lang.IllegalArgumentException ex) {
			Log.e("SatSetting", "" + ex.getMessage());
			ex.printStackTrace();
		} catch (ClientProtocolException ex) {
			Log.e("SatSetting", "" + ex.getMessage());
			ex.printStackTrace();
		} catch (IOException ex) {
			Log.e("SatSetting", "" + ex.getMessage());
			ex.printStackTrace();
		}
		return retSrc;
	}


	/**
	 * onPreExecute shows a progress dialog that cannot be cancelled, doInBackground makes the
	 * network call off the UI thread, and onPostExecute dismisses the dialog and reports the
	 * outcome.
	 */
	class ChangePassword extends AsyncTask<Void, Void, Void> {

		ProgressDialog loginDialog;
		String result;

		@Override
		protected void onPreExecute() {

			SatSetting.isSuccess = false;

			loginDialog = new ProgressDialog(SatSetting.this, R.style.Oem_dialog);
			loginDialog.setTitle(getString(R.string.updating));
			loginDialog.setMessage(getString(R.string.wait));
			loginDialog.setIndeterminate(true);
			loginDialog.setCancelable(false);
			loginDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			result = changePwd();

			return null;
		}

		@Override
		protected void onPostExecute(Void Unused) {
			loginDialog.dismiss();

			// jsonDecode returns null for success and otherwise an error text that is appended to
			// the failure message.
			String reply = jsonDecode(result);

			AlertDialog newPsdAlertDialog;
			String title;
			String message;
			String buttonText = getString(R.string.ok);

			if (reply == null) {
				title = getString(R.string.message);
				message= getString(R.string.passwordChanged);
				isSuccess = true;
				// After a successful change the stored password no longer matches the server, so
				// it is blanked.
				SVA200Activity.pwd = "";
			}else {			 // fail
				title = getString(R.string.message);
				message= getString(R.string.changePasswordFail) + " " + reply;
				isSuccess = false;
			}

			newPsdAlertDialog = getAlertDialog(title, message, buttonText);
			newPsdAlertDialog.setCancelable(false);
			newPsdAlertDialog.show();

		}


		/**
		 * A null reply (no body) maps to the unknown-error text, and an empty body counts as
		 * success. A JSON reply whose status contains "success" also counts as success:
		 * {"status":"success","error_msg":""} gives null. Otherwise its error_msg is returned.
		 * Both keys must be present, because a missing key or invalid JSON throws and falls back
		 * to the unknown-error text.
		 */
		private String jsonDecode(String ret) {
			String error_msg;

			if (ret == null) {
				error_msg = getString(R.string.unknownError);
			}else if (ret.equals("")){
				error_msg = null;
			}else {
				try {
					JSONObject result = new JSONObject(ret);
					String status = result.getString("status");
					error_msg = result.getString("error_msg");
					if (status!=null && status.contains("success")) {
						error_msg = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error_msg = getString(R.string.unknownError);
				}
			}

			return error_msg;
		}

		private AlertDialog getAlertDialog(String title, String message,
				String buttonText) {
			AlertDialog newPsdAlertDialog;
			AlertDialog.Builder newPsdAlertDialogBuilder = new AlertDialog.Builder(
					SatSetting.this, R.style.Oem_dialog);
			newPsdAlertDialogBuilder.setTitle(title);
			newPsdAlertDialogBuilder.setMessage(message);

			// The caller always passes the OK string, so the button is always added, and its click
			// is the only path to createFinish.
			if (buttonText != null) {
				newPsdAlertDialogBuilder.setPositiveButton(buttonText,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								createFinish();
							}
						});
			}

			newPsdAlertDialog = newPsdAlertDialogBuilder.create();
			return newPsdAlertDialog;
		}

		/**
		 * Logs out only on success; after a failure the user stays on this screen and can try
		 * again.
		 */
		private void createFinish() {
			if (isSuccess == true) {
				new Logout2root(SatSetting.this);
			}
		}
	}

}
