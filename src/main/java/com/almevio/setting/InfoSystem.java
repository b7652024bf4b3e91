/*
 * Decides whether to fetch firmware-update proposals from the server, caches them per user as JSON
 * on external storage, and publishes the filtered device list to FirmwareUpdate.devices. The
 * constructor fixes the request time and builds the query URL. run loads the cache, filters its
 * devices with checkUpdateTimeout, and queries the server only when the cached infoSystemTime is
 * more than a day old, rewriting the cache on success. It then posts setSettingList to the UI
 * thread, which requires the context to be a Setting. Static helpers edit the same cache file, and
 * CheckUpdateResult drops a device from the shared list and cache once its firmware matches the
 * proposal.
 */
package com.almevio.setting;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;

import com.almevio.common.MySSLSocketFactory;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.deviceList.GetDeviceList;
import com.almevio.sva201.SVA200Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * example:
{
"infoSystemTime":1400654315,
"devices":[
	{"mac_addr":"00:11:22:33:44:55",
	 "modelVersion":"3.3.18.r11285",
	 "proposed":"3.3.18.r11285",
	 "updateTime":1400654325}]
}
 * */
public class InfoSystem extends Thread{
	String infoSystem;
	/**
	 * Request time in seconds, set once in the constructor. It serves as the query key, the new
	 * cache stamp and the reference point for update timeouts.
	 */
	Long timestamp;
	String queryUrl = "";
	/**
	 * Monitor that serializes cache writes in setInfo across all instances and threads.
	 */
	static String writeLock = "";
	/**
	 * Static cache stamp in seconds, which setUpdateTime reads when it rewrites the cache. A value
	 * of 0 makes the cache look stale and forces a query.
	 */
	static Long infoSystemTime = 0l;
	/**
	 * Stays null when there is no parsable cache and the query fails, and that null is then
	 * published to FirmwareUpdate.devices.
	 */
	JSONArray devices = null;
	/**
	 * Created during construction, so it posts to the looper of the constructing thread, which
	 * must have one.
	 */
	Handler uiHandler = new Handler();
	Context context;

	public InfoSystem(Context context) {
		this.context = context;
		timestamp = System.currentTimeMillis()/ 1000;
		if (SVA200Activity.httpsEnable){
			queryUrl = "https://"+SVA200Activity.satAddr+
					"/backstage_info_system.php?user="+Uri.encode(SVA200Activity.getUserName())+"&pwd="+
					Uri.encode(SVA200Activity.getPassword());
		}
		else{
			// Same scheme as the login URL: key is the request time, and hash is the md5 of user,
			// key and password concatenated.
			String ts = timestamp.toString();
			String hash = SVA200Activity.md5(SVA200Activity.getUserName()+ts+SVA200Activity.getPassword());
			queryUrl = "http://"+SVA200Activity.satAddr+
					"/backstage_info_system.php?user="+Uri.encode(SVA200Activity.getUserName())+"&key="+ts+
					"&hash="+hash;	
		}
	}
	@Override
	public void run() {
		infoSystemTime = 0l;		//this user's cache sets it, not an earlier login's
		infoSystem = getInfo(SVA200Activity.userName);
		// An empty string means no cache file, unmounted storage or a read error. Malformed JSON
		// is only logged and leaves devices unchanged.
		if(!infoSystem.equals("")) {
			try {
				JSONObject obj = new JSONObject(infoSystem);
				infoSystemTime = obj.getLong("infoSystemTime");
				JSONArray ary = obj.getJSONArray("devices");
				devices = checkUpdateTimeout(ary, timestamp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Example: a cache stamp of 1400654315 and a request time of 1400740000 differ by 85685
		// seconds, under 86400, so no query is made. A stamp reset to 0 gives a far larger
		// difference and triggers a query.
		if(checkQueryInfoTime(infoSystemTime) && query()) {
			JSONObject obj = new JSONObject();
			try {
				// The new stamp goes both to the file and to the static field, so setUpdateTime
				// later writes the same value.
				obj.put("infoSystemTime", timestamp);
				infoSystemTime = timestamp;
				obj.put("devices", devices);
				setInfo(SVA200Activity.userName, obj.toString(), false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(FirmwareUpdate.devices ==null) {
			FirmwareUpdate.devices = devices;
		} else {
			// Locking the array being replaced makes the swap wait while CheckUpdateResult holds
			// that same array's monitor.
			synchronized (FirmwareUpdate.devices){
				FirmwareUpdate.devices = devices;
			}
		}

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Setting setting = (Setting)context;
				setting.setSettingList();
			}
		});
	}

	private static void setInfo(String user, String data, boolean append) {

		synchronized (writeLock) {

			FileOutputStream out;
			// Nothing is written when external storage is not mounted, and file errors are
			// swallowed.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Event_Backup/Config/InfoSystem/";
				File dir = new File(path);
				if (!dir.exists() || dir.isFile()) {
					dir.mkdirs();
				}
				File file = new File(path+user);

				try {
					// append is false, so each call overwrites the file with the whole JSON
					// document.
					out = new FileOutputStream(file, append);
					PrintStream p = new PrintStream(out);
					p.print(data);
					p.close();
					out.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
	}
	private static String getInfo(String user) {
		String fileContent = "";
		FileReader fileReader;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Event_Backup/Config/InfoSystem/";
			File dir = new File(path);
			// Reading also creates the cache directory if it is missing.
			if(!dir.exists() || dir.isFile()){
				dir.mkdirs();
			}
			File file = new File(path+user);

			if(file.exists() && file.isFile()) 
			{
				try {
					fileReader = new FileReader(file);
					BufferedReader br = new BufferedReader(fileReader);
					String line;
					while( (line = br.readLine()) != null ) {
						// Each line gets a trailing newline, so a one-line file reads back as the
						// JSON plus "\n".
						fileContent = fileContent + line + "\n";
					}
					fileReader.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
		return fileContent;
	}
	private boolean checkQueryInfoTime(Long infoSystemTime) {
		// The comparison is strictly greater than 86400 seconds, so a cache exactly one day old is
		// still used.
		if(timestamp - infoSystemTime > 24*60*60)
			return true;				//greater than 1 day
		else
			return false;
	}

	/**
	 * Keeps each entry whose update, if stamped, began no more than 600 seconds before timestamp,
	 * and whose proposed version differs from the current modelVersion for its MAC. Example:
	 * updateTime 1400654325 and timestamp 1400655000 differ by 675 seconds, so that entry is
	 * dropped. A MAC missing from the device list has current version "", so its entry is kept
	 * unless proposed is empty. Entries lacking mac_addr or proposed are logged and skipped.
	 */
	public static JSONArray checkUpdateTimeout(JSONArray devices, Long timestamp) {
		JSONArray ret = new JSONArray();
		JSONObject obj;
		Long updateTime;
		String nowVersion,proposeVersion;
		String mac;
		boolean exceedTimeout,versionEqual;

		for(int i= 0; i<devices.length(); i++) {
			exceedTimeout = versionEqual = false;
			nowVersion = "";
			try {
				obj = devices.getJSONObject(i);

				if(obj.has("updateTime")){
					updateTime = obj.getLong("updateTime");
					if(timestamp - updateTime > 10*60)
						exceedTimeout = true;
				}

				mac = obj.getString("mac_addr");
				// The loop has no break, so if several device-list entries share the MAC, the last
				// one's version is used.
				for (int j = 0; j < DeviceListStructure.deviceList.size(); ++j) {
					DeviceStructure dev = DeviceListStructure.deviceList.get(j);
					if (dev.deviceMac.equals(mac))
						nowVersion = dev.modelVersion;
				}
				proposeVersion = obj.getString("proposed");
				if(nowVersion.equals(proposeVersion)){
					versionEqual = true;
				}
				if(!exceedTimeout && !versionEqual)
					ret.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Stamps the first entry with the given MAC in place, changing the caller's array. It then
	 * rewrites the whole cache with the current static infoSystemTime; with no match, nothing is
	 * written.
	 */
	public static void setUpdateTime(JSONArray devices, String mac, Long updateTime) {
		JSONObject obj,data = new JSONObject();
		for(int i= 0; i<devices.length(); i++) {
			try {
				obj = devices.getJSONObject(i);
				if(mac.equals(obj.getString("mac_addr"))){
					data.put("infoSystemTime", infoSystemTime);
					obj.put("updateTime", updateTime);
					data.put("devices", devices);
					setInfo(SVA200Activity.userName, data.toString(), false);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Zeroing the stored stamp makes the next run see a stale cache and query the server. With no
	 * cache file, it does nothing.
	 */
	public static void resetInfoSystemTime() {
		JSONObject obj;
		String infoSystem = getInfo(SVA200Activity.userName);
		if(!infoSystem.equals("")) {
			try {
				obj = new JSONObject(infoSystem);
				obj.put("infoSystemTime", 0);
				setInfo(SVA200Activity.userName, obj.toString(), false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private boolean query() {
		DefaultHttpClient httpclient;
		if(SVA200Activity.httpsEnable)
			httpclient = MySSLSocketFactory.createMyHttpClient();
		else
			httpclient = new DefaultHttpClient();

		final HttpParams httpParameters = new BasicHttpParams();
		// Connect and read each time out after 5000 ms; a timeout surfaces as an IOException and
		// yields false.
		final int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		final int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpclient.setParams(httpParameters);

		HttpGet request = new HttpGet(queryUrl);
		HttpResponse response;
		try {
			response = httpclient.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());

			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK && retSrc!=null){
				try {
					final JSONObject result = new JSONObject(retSrc);
					String status = result.getString("status");
					// Any status other than the text "false" counts as success. A missing status
					// throws, is caught, and the method returns false.
					if(status!=null && !status.equals("false")){
						// On success, the server's list replaces devices after the same filtering
						// applied to the cache.
						devices = checkUpdateTimeout(result.getJSONArray("devices"), timestamp);
						return true;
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
		return false;
	}

	/**
	 * Rechecks one device, identified by MAC, after a firmware update. It refreshes the device
	 * list through a login, then removes the device from FirmwareUpdate.devices and from the cache
	 * if its current version equals the proposed one.
	 */
	public static class CheckUpdateResult extends Thread {
		Context context;
		String mac;

		public CheckUpdateResult(Context context, String mac) {
			this.context = context;
			this.mac = mac;
		}

		@Override
		public void run() {
			JSONObject obj;
			String nowVersion,proposeVersion,infoSystem;
			JSONArray ary;

			updateDeviceList();	//update deviceList before compare

			nowVersion = getDeviceFW();
			infoSystem = getInfo(SVA200Activity.userName);
			proposeVersion = getUpdateFW();
			// When the MAC is in neither list, both versions are empty and compare equal, so the
			// cache is still rewritten with nothing removed.
			if(nowVersion.equals(proposeVersion)) {
				if(FirmwareUpdate.devices!=null) {
					synchronized (FirmwareUpdate.devices) {
						ary = new JSONArray();
						for (int i = 0; i < FirmwareUpdate.devices.length(); i++) {
							try {
								obj = FirmwareUpdate.devices.getJSONObject(i);
								// Every entry with this MAC is dropped, not only the first.
								if (!obj.getString("mac_addr").equals(mac))
									ary.put(obj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						FirmwareUpdate.devices = ary;
						try {
							// If the cache was empty, parsing "" throws and only the in-memory
							// list is updated.
							obj = new JSONObject(infoSystem);
							obj.put("devices", ary);
							setInfo(SVA200Activity.userName, obj.toString(), false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		private void updateDeviceList() {
			WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			GetDeviceList task = new GetDeviceList(context,
					SVA200Activity.getUserName(), SVA200Activity.getPassword(),
					wifiMan, false, SVA200Activity.loginType);
			task.login();
		}

		private String getDeviceFW() {
			String nowVersion = "";
			for(int i=0; i<DeviceListStructure.deviceList.size(); i++) {
				DeviceStructure dev = DeviceListStructure.deviceList.get(i);
				// The first matching device wins, and the result is "" when the MAC is absent.
				if(dev.deviceMac.equals(mac)) {
					nowVersion = dev.modelVersion;
					break;
				}
			}
			return nowVersion;
		}

		private String getUpdateFW() {
			JSONObject obj;
			String proposeVersion = "";
			// With no published list yet, the result is "", which matches a device whose version
			// is unknown.
			if(FirmwareUpdate.devices ==null) {
				return proposeVersion;
			}
			for(int i=0; i<FirmwareUpdate.devices.length(); i++) {
				try {
					obj = FirmwareUpdate.devices.getJSONObject(i);
					if(obj.getString("mac_addr").equals(mac)) {
						proposeVersion = obj.getString("proposed");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return proposeVersion;
		}
	}
}
