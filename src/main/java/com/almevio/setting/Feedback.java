/*
 * A screen where the user edits a prefilled feedback message and sends it with a diagnostic report
 * to the server. A button click starts FeedbackTask, which shows a progress dialog, then on a
 * worker thread calls getInformation and then sendFeedback, and finally shows the result dialog.
 * getInformation fills the shared fields information and fileList, and sendFeedback reads them, so
 * the two must run in that order. Log files from external storage are attached as multipart file
 * parts.
 */
package com.almevio.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.almevio.common.HardCode;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Feedback extends Activity {
	private Button feedback;
	private EditText feedbackText;

	/**
	 * Each handled click starts a fresh FeedbackTask, which rebuilds the report from whatever is
	 * in the text field at that moment.
	 */
	private OnOneOffClickListener feedbackOnClickListener = new OnOneOffClickListener(1000) {
		public void onOneClick(View v) {
			new FeedbackTask().execute();
			reset();
		}
	};

	/**
	 * Report text sent as the "message" part; rebuilt by each getInformation call.
	 */
	private String information = "";
	/**
	 * Log files to attach; cleared by getInformation, filled by readAllFile, and read by
	 * sendFeedback to number the userfile parts.
	 */
	List<File> fileList = new ArrayList<File>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The layout and text are set here, not once at creation, so each return to this screen
		// rebuilds the views and refills the field with the template text.
		setContentView(R.layout.feedback);
		feedback = (Button) findViewById(R.id.buttonFeedback);//找在feedback.xml中的button.id
		feedback.setOnClickListener(feedbackOnClickListener);

		feedbackText = (EditText) findViewById(R.id.editTextFeedback);

		String msg = getString(R.string.feedbackContent);
		// Replaces the "$APP_NAME" placeholder in the template with the app's name string.
		msg = msg.replace("$APP_NAME", getString(R.string.app_name));
		feedbackText.setText(msg + "\n");
	}

	private void getInformation() {
		// start fresh from the user's text so a retry does not repeat the report or the attachments
		information = feedbackText.getText() + "\n";
		fileList.clear();

		TimeZone tz = TimeZone.getDefault();
		information += "Time Zone: " + tz.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
		information += "\nTime Zone id: " + tz.getID();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		information += "\n" + currentDateandTime;

		information += "\n\nOS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		information += "\nOS API Level: " + android.os.Build.VERSION.SDK_INT;
		information += "\nDevice: " + android.os.Build.DEVICE;
		information += "\nModel (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
		information += "\nANDROID_ID: " + "android_id";
		String CPU_ABI2 = "none";
		// CPU_ABI2 is read by reflection; any failure, including a missing field, leaves the value
		// "none".
		if (android.os.Build.VERSION.SDK_INT >= 8) {
			try {
				CPU_ABI2 = (String) android.os.Build.class.getDeclaredField("CPU_ABI2").get(null);
			} catch (Exception e) {
			}
		}
		information += "\nCPU_ABI2: " + CPU_ABI2;
		// The whole of /proc/cpuinfo goes into the report; readFile returns an empty string if it
		// can't be read.
		information += "\n\ncpuinfo: \n" + readFile("/proc/cpuinfo");

		boolean isMount = false;
		String sdCardPath = "";
		// Only the exact MEDIA_MOUNTED state counts, so a read-only mount adds no log files.
		isMount = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); //SD卡已装入，并且可知可写
		sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		information += "\n\nMount: " + isMount;
		information += "\nSD card path: " + sdCardPath;

		WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		String macAddr = wifiInfo.getMacAddress();
		information += "\nMAC: " + macAddr;

		information += "\n\nAPP name: " + getString(R.string.app_name);
		information += "\nAPP version: " + getString(R.string.version);
		information += "\nAPP date: " + getString(R.string.date);

		// add log files to fileList
		if (isMount) {
			// Besides returning text, readAllFile adds the log directory's files to fileList as a
			// side effect.
			information += readAllFile(sdCardPath + "/Event_Backup/Log/");
		}
		information += "\n\nend of log";

		// for new line on cloud
		information = information.replace("\n", "<br>");
	}

	private String readAllFile(String dirPath) {
		String retString = "";

		File dir = new File(dirPath);
		if (dir != null && dir.exists() && dir.isDirectory()) {
			File filelist[] = dir.listFiles();
			// listFiles can return null on an I/O error even though isDirectory passed; then no file is added.
			for (int i = 0; filelist != null && i < filelist.length; i++) {
				// Splits on a literal dot: "app.log.lck" gives last part "lck" and is skipped,
				// "app.log" is kept, and a name with no dot is kept whole. A name of just "."
				// splits to an empty array and is skipped by the length check.
				String filenameArray[] = filelist[i].getName().split("\\.");
				if (filenameArray.length > 0 && !filenameArray[filenameArray.length - 1].equals("lck")) {
					fileList.add(filelist[i]);
				}
			}
		}

		return retString;
	}

	/**
	 * Returns the file's lines, each followed by "\n"; a missing path or a non-regular file gives
	 * "", and an IOException part way through returns the lines read so far.
	 */
	private String readFile(String filePath) {
		String fileContent = "";
		File file = new File(filePath);
		if (file != null && file.exists() && file.isFile()) {
			try {
				FileReader fileReader = new FileReader(file);

				BufferedReader br = new BufferedReader(fileReader);

				String line = "";
				while ((line = br.readLine()) != null) {
					fileContent += line + "\n";
				}
				fileReader.close();
			} catch (IOException e) {
			}
		}

		return fileContent;
	}

	private boolean sendFeedback() {
		try {
			DefaultHttpClient client;
			HttpPost request;

			// httpsEnable picks the client and the scheme; oem_id goes both in the query string
			// and as a form part.
			if (SVA200Activity.httpsEnable) {
				client = MySSLSocketFactory.createMyHttpClient();
				request = new HttpPost("https://" + SVA200Activity.satAddr + HardCode.Variable.feedback + "?oem_id=" + SVA200Activity.oemId);
			} else {
				client = new DefaultHttpClient();
				request = new HttpPost("http://" + SVA200Activity.satAddr + HardCode.Variable.feedback + "?oem_id=" + SVA200Activity.oemId);
			}

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			StringBody oemId = new StringBody(SVA200Activity.oemId);
			entity.addPart("oem_id", oemId);


			// Only the message part names UTF-8 explicitly, since the report holds user text and
			// device strings.
			StringBody message = new StringBody(information, Charset.forName("UTF-8"));
			entity.addPart("message", message);

			StringBody name = new StringBody(SVA200Activity.getUserName());
			entity.addPart("name", name);

			StringBody company = new StringBody("unknown");
			entity.addPart("company", company);

			StringBody city = new StringBody("unknown");
			entity.addPart("city", city);

			StringBody country = new StringBody("unknown");
			entity.addPart("country", country);

			StringBody email = new StringBody("unknown");
			entity.addPart("email", email);

			// The server is told the attachment count; with two log files this sends "2" plus
			// parts userfile0 and userfile1.
			StringBody n_attachments = new StringBody(String.valueOf(fileList.size()));
			entity.addPart("n_attachments", n_attachments);

			for (int i = 0; i < fileList.size(); i++) {
				FileBody userfile = new FileBody(fileList.get(i));
				entity.addPart("userfile" + i, userfile);
			}

			request.setEntity(entity);

			HttpResponse response = client.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());

			// Success needs both HTTP 200 and a response body containing "success"; any other
			// status or body, and any of the caught exceptions below, ends in false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (retSrc != null) {
					if (retSrc.contains("success")) {
						return true;
					}
				}
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	private void showResult(final boolean isSuccess) {
		String title;
		String content;
		String positiveString;

		// Both cases use the same title and button text; only the message differs.
		if (isSuccess) {
			title = getString(R.string.message);
			content = getString(R.string.success);
			positiveString = getString(R.string.ok); //if click "OK",finish
		} else {
			title = getString(R.string.message);
			content = getString(R.string.feedbackFail);
			positiveString = getString(R.string.ok);
		}

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.Oem_dialog);
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only success closes the screen; after a failure the user stays with the text and
				// can send again.
				if (isSuccess) {
					finish();
				}
			}
		});
		// Not cancelable, so the dialog closes only through its button.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	class FeedbackTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog loadingDialog;
		/**
		 * Written by doInBackground on the worker thread and read in onPostExecute on the UI
		 * thread.
		 */
		boolean feedbackSuccess = false;

		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(Feedback.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.sendingFeedback));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Must run before sendFeedback, which sends the information and fileList this call
			// builds.
			getInformation();
			feedbackSuccess = sendFeedback();
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			loadingDialog.dismiss();
			showResult(feedbackSuccess);
		}
	}
}
