/*
 * Registers the camera described by a scanned QR code with the server, as a background task. The
 * constructor turns the scanned text into a request URL, either by passing through a matching
 * server URL or by building one from key=value lines. doInBackground sends the HTTP GET and maps
 * the reply text to a numeric result code. On success it polls the device list until the camera
 * reports online. onPostExecute replaces the progress dialog with a message chosen from that code;
 * the code is kept in a field that is written on the worker thread and read on the UI thread after
 * completion.
 */
package com.almevio.sva201;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.almevio.addCamera.AddCamera;
import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RegisterCamera extends AsyncTask<Void, Void, Void> {
	private AddCamera context;

	/**
	 * Records which of the two accepted scan formats was recognised; if it stays UNKNOWN,
	 * doInBackground reports result 2 without any network call.
	 */
	enum SCAN_RESULT_TYPE {
		SCAN_RESULT_TYPE_UNKNOWN,
		SCAN_RESULT_TYPE_URL,
		SCAN_RESULT_TYPE_PARAMS
	}
	private SCAN_RESULT_TYPE scanResultType = SCAN_RESULT_TYPE.SCAN_RESULT_TYPE_UNKNOWN;
	/**
	 * Result codes are -1 before running, 0 for success, 1 for no response, 2 for an invalid code
	 * or unrecognised scan, 3 to 6 for specific server messages and 99 for any other reply.
	 */
	private int result = -1;
	String dialogTitle = null;
	String dialogContent = null;
	String dialogPositive = null;
	ProgressDialog loginDialog;
	
	private WifiManager wifiMan;
	public boolean isSuccess = false;
	
	private String scanResult;
	private Map<String, String> params;
	private String url;

	public RegisterCamera(AddCamera context, String scanResult) {
		this.context = context;
		this.scanResult = scanResult;
		// Parsing runs before wifiMan is assigned; it uses only scanResult and the static
		// SVA200Activity settings.
		parseScanResult();

		wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	private void parseScanResult() {
		if (scanResult == null) {
			return;
		}
		Log.d("QRcode", scanResult);
		//http(s)://hostname:port/backstage.php?command=active_device&user=#&key=#&hash=#&com=#&active_code=#

		if (scanResult.startsWith("http")) {
			// The URL is accepted only when its host and port match the configured server address
			// and it carries an autobind command or an active_device command with com=.
			if (isServerUrl(scanResult) && (scanResult.contains("autobind") ||
					(scanResult.contains("active_device") && scanResult.contains("com=")))) {
				scanResultType = SCAN_RESULT_TYPE.SCAN_RESULT_TYPE_URL;
				// The scheme is rewritten to match the current https setting, because
				// makeAuthString produces different credentials for each scheme.
				if (SVA200Activity.httpsEnable) {
					scanResult = scanResult.replace("http://", "https://");
				} else {
					scanResult = scanResult.replace("https://", "http://");
				}
				// The credentials are appended with "&", so the scanned URL is expected to already
				// have a query string.
				url = scanResult + "&" + makeAuthString();
				
				// The password value is masked so the logged URL does not expose it.
				Log.d("Request URL", url.replaceAll("pwd=[^&]*", "pwd=***"));
			}
		} else {
			//cid=%s
			//mac=%s
			//ac=%s
			Map<String, String> paramsTemp = new HashMap<String, String>();
			// Each line must be exactly key=value; for example "ac=a=b" splits into three parts
			// and "mac=" into one part, so both lines are dropped.
			String[] lines = scanResult.split("\n");
			for (String s : lines) {
				String[] pairs = s.split("=");
				if (pairs.length == 2) {
					paramsTemp.put(pairs[0].trim(), pairs[1].trim());
				}
			}
			
			// All three keys must be present, although only mac and ac are placed into the
			// request.
			if (paramsTemp.containsKey("cid") && paramsTemp.containsKey("mac") && paramsTemp.containsKey("ac")) {
				scanResultType = SCAN_RESULT_TYPE.SCAN_RESULT_TYPE_PARAMS;
				params = paramsTemp;
				
				String prefix = "http://";
				if (SVA200Activity.httpsEnable) {
					prefix = "https://";
				}
				// The mac_addr parameter written here is later read back by getMac to find the
				// camera in the device list.
				url = prefix + SVA200Activity.satAddr + "/backstage_device.php?command=active_device&mac_addr=" + params.get("mac") + "&active_code=" + params.get("ac") +
						"&" + makeAuthString();
				
				Log.d("Request URL", url.replaceAll("pwd=[^&]*", "pwd=***"));
			}
		}
	}
	
	private boolean isServerUrl(String link) {
		// getEncodedAuthority includes any port, so a URL such as host:8080 matches only if
		// satAddr also carries ":8080"; the comparison ignores case.
		String authority = Uri.parse(link.trim()).getEncodedAuthority();
		return authority != null && SVA200Activity.satAddr != null
				&& authority.equalsIgnoreCase(SVA200Activity.satAddr.trim());
	}

	/**
	 * Under https this sends the user name and password directly; under http it sends key set to
	 * the current Unix time in seconds and hash set to the MD5 of user name + timestamp +
	 * password.
	 */
	private String makeAuthString() {
		String s;
		
		if (SVA200Activity.httpsEnable) {
			s = "user=" + SVA200Activity.getUserName() + "&pwd=" + SVA200Activity.getPassword();
		} else {
			Long tsLong = System.currentTimeMillis()/1000;
			String ts = tsLong.toString();
			String hash = SVA200Activity.md5(SVA200Activity.getUserName() + ts + SVA200Activity.getPassword());
			s = "user=" + SVA200Activity.getUserName() + "&key=" + ts + "&hash=" + hash;
		}

		return s;
	}

    @Override
	protected void onPreExecute() {
		loginDialog = new ProgressDialog(this.context, R.style.Oem_dialog);
	    loginDialog.setTitle(this.context.getString(R.string.cameraRegistering));

	    loginDialog.setMessage(this.context.getString(R.string.wait));
	    loginDialog.setIndeterminate(true);
	    loginDialog.setCancelable(false);
	    loginDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (scanResultType == SCAN_RESULT_TYPE.SCAN_RESULT_TYPE_UNKNOWN) {
			result = 2;
		} else {
			register();
			// The device list is polled only after a successful registration; other codes go
			// straight to the dialog.
			if (result == 0) {
				checkOnline();
			}
		}
		
		return null;
	}
	
	@Override
	 protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground has set result.
		loginDialog.dismiss();
		getDialogString();
		AlertDialog alertDialog = getAlertDialog();
		alertDialog.show();
	}
	

	/**
	 * Connect and read timeouts are both 10 seconds. The https client gets the same parameters
	 * after it is created. Any caught exception leaves the return value null, which register
	 * reports as result 1. A non-success HTTP status still returns its body text.
	 */
	private String httpReq(){
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpClient;
		if (SVA200Activity.httpsEnable) {
			httpClient = MySSLSocketFactory.createMyHttpClient();
			httpClient.setParams(httpParameters);
		} else {
			httpClient = new DefaultHttpClient(httpParameters);
		}

		HttpGet httpGet = new HttpGet(url);
		String retSrc = null;

		try {
			HttpResponse response = httpClient.execute(httpGet);
			retSrc = EntityUtils.toString(response.getEntity());

		} catch (IllegalArgumentException e) {
			Log.e("RegisterCamera", "" + e.getMessage());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("RegisterCamera", "" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("RegisterCamera", "" + e.getMessage());
			e.printStackTrace();
		}

		return retSrc;
	}
	
	private AlertDialog getAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Oem_dialog);
    	builder.setTitle(dialogTitle);
		builder.setMessage(dialogContent);
		builder.setCancelable(false);
		// The OK handler runs for every result, but updateDeviceList acts only on success.
		builder.setPositiveButton(this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		updateDeviceList();
	    	}
   		});
		AlertDialog alertDialog = builder.create();

		return alertDialog;
	}
	
	
	private void register() {
		String retSrc = httpReq();
		
		if (retSrc == null) {
			result = 1;
			LogManager.addLog("RegisterCamera, time out");
		} else {
			// Matching is by substring in this order, so a body containing both "success" and an
			// error phrase counts as success.
			if (retSrc.contains("success")) {
				result = 0;
			} else if (retSrc.contains("Invalid activation code")) {
				result = 2;
			} else if (retSrc.contains("ip-cam is disconnected")) {
				result = 3;
			} else if (retSrc.contains("Authentication failed")) {
				result = 4;
			} else if (retSrc.contains("The activation code has been used")) {
				result = 5;
			} else if (retSrc.contains("No matching device")) {
				result = 6;
			} else {
				result = 99;
			}
			LogManager.addLog("RegisterCamera, " + retSrc);
		}
		
		Log.d("RegisterCamera", "result=" + result);
	}
	
	/**
	 * Several codes share one message: 2, 4 and 5 show invalidQrcode, and 3 and 6 show
	 * connectCameraFail; -1 and 99 fall through to unknownError.
	 */
	private void getDialogString() {
		if (result == 0) {
			dialogTitle = this.context.getString(R.string.message);
			dialogContent =  this.context.getString(R.string.registerSuccess);
			dialogPositive =  this.context.getString(R.string.ok);
		} else if (result == 1) {
			dialogTitle = this.context.getString(R.string.message);
			dialogContent =  this.context.getString(R.string.connectFail);
			dialogPositive =  this.context.getString(R.string.ok);
		} else if (result == 2) {
			dialogTitle = this.context.getString(R.string.message);
			dialogContent =  this.context.getString(R.string.invalidQrcode);
			dialogPositive =  this.context.getString(R.string.ok);
		} else if (result == 3) {
			dialogTitle = this.context.getString(R.string.message);
			dialogContent =  this.context.getString(R.string.connectCameraFail);
			dialogPositive =  this.context.getString(R.string.ok);
		} else if (result == 4) {
			dialogTitle = this.context.getString(R.string.message);
			dialogContent =  this.context.getString(R.string.invalidQrcode);
			dialogPositive =  this.context.getString(R.string.ok);
		} else if (result == 5) {
			dialogTitle = this.context.getString(R.string.message);
			dialogContent =  this.context.getString(R.string.invalidQrcode);
			dialogPositive =  this.context.getString(R.string.ok);
		} else if (result == 6) {
			dialogTitle = this.context.getString(R.string.message);
			dialogContent =  this.context.getString(R.string.connectCameraFail);
			dialogPositive =  this.context.getString(R.string.ok);
		} else {
			dialogTitle = this.context.getString(R.string.message);
			dialogContent =  this.context.getString(R.string.unknownError);
			dialogPositive =  this.context.getString(R.string.ok);
		}
	}
	
	/**
	 * Up to 10 rounds. Each round logs in again to refresh DeviceListStructure.deviceList, then
	 * looks for the MAC with deviceOnline equal to 1. If it is not found, the round waits 3
	 * seconds, so the waits add up to at most 30 seconds on top of the logins. When no MAC is
	 * available it waits a flat 10 seconds instead. The result code is not changed either way.
	 */
	private void checkOnline() {
		boolean isOnline = false;
		String mac = getMac();
		if (mac != null) {
		    int count = 0;
		    while (count < 10) {
				Log.d("count", "count=" + count);
			    GetDeviceList deviceList = new GetDeviceList(context, SVA200Activity.getUserName(), SVA200Activity.getPassword(), wifiMan, false, SVA200Activity.loginType);
			    deviceList.login();
			    
			    isOnline = false;
				for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
				    // The MAC is compared by exact, case-sensitive string equality with the value
				    // taken from the request URL.
				    if (DeviceListStructure.deviceList.get(i).deviceMac.equals(mac)) {
				    	Log.d("equals(mac)", "equals");
						if (DeviceListStructure.deviceList.get(i).deviceOnline == 1) {
							isOnline = true;
							break;
						}
				    }
				}
				if (isOnline) {
					break;
				} else {
					LogManager.addLog("RegisterCamera, camera is not in the device list");
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					count++;
				}
		    }
		    LogManager.addLog("RegisterCamera, checkOnline() end");
		} else {
			LogManager.addLog("RegisterCamera, cannot get camera mac");
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String getMac() {
		String mac = null;
		// Takes the first "&"-separated segment containing "mac_addr=" and strips that text, so
		// "mac_addr=001122" yields "001122"; URL-type scans yield null unless they carry that
		// parameter.
		String temp[] = url.split("&");
		for (int i = 0; i < temp.length; i++) {
			if (temp[i].contains("mac_addr=")) {
				mac = temp[i].replaceAll("mac_addr=", ""); 
				break;
			}
		}
		return mac;
	}
	
	/**
	 * On success, flags the device list for a forced refresh and closes the add-camera screen.
	 */
	private void updateDeviceList() {
		if (result == 0) {
		    DeviceList.forceUpdate = true;
		    if (result == 0) {
		    	context.exit();
		    }
		}
	}
	

}
