/*
 * Loads the account's own device entries through SatManager and, when sharing is enabled, a shared
 * list over HTTP, then rebuilds the static DeviceListStructure.deviceList from both. login wraps
 * getDeviceList with a static AtomicBoolean, so only one refresh runs at a time and any other
 * caller gets QUERYING. The raw responses are cached in static fields, so a refresh that returns
 * the same pair changes nothing. When they differ, snapshots are saved by MAC and prepareDeviceMap
 * merges the JSON rows per MAC. Header rows and devices are then added in name order, and
 * snapshots and saved quality choices are applied again.
 */
package com.almevio.deviceList;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Html;
import android.util.Log;

import com.syvavio.sat.SatManager;
import com.almevio.common.HardCode;
import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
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

public class GetDeviceList {
	private Context context;
	private WifiManager wifiMan;
	String name;
	String pw;
	/**
	 * When true, getDeviceList calls createSatRequest with these credentials before reading the
	 * entries.
	 */
	private boolean needInit = false;
	private String loginType;
	ProgressDialog loginDialog;
	private static SatManager satManager;
	/**
	 * Set to true each time the list is rebuilt; nothing in this class resets it.
	 */
	public static boolean isChange = false;
	/**
	 * These hold the raw responses behind the current list; an identical pair skips the rebuild,
	 * and a parse failure empties the own-list value so the next call rebuilds.
	 */
	public static String lastDeviceListResponse = "";
	public static String lastSharedDeviceListResponse = "";
	/**
	 * Busy flag shared by all instances, held while a refresh runs.
	 */
	private static AtomicBoolean token = new AtomicBoolean(false);
	
	public enum RequestResult {
		SUCCESS,
		USER_PWD_ERROR,
		UNKNOWN_ERROR,
		QUERYING,
	}
	
	/**
	 * Keeps snapshot bitmaps by MAC across the clear and rebuild of the list.
	 */
	TreeMap<String, Bitmap> snapshotMap = new TreeMap<String, Bitmap>();

	public GetDeviceList(Context context, String name, String pw,
			WifiManager wifiMan, boolean needInit, String loginType) {
		this.context = context;
		this.name = name;
		this.pw = pw;
		this.wifiMan = wifiMan;
		this.needInit = needInit;
		this.loginType = loginType;
	}

	/**
	 * compareAndSet lets only one caller in; the finally block releases the flag even if
	 * getDeviceList throws an unchecked exception.
	 */
	public RequestResult login() {
		if (!token.compareAndSet(false, true))
			return RequestResult.QUERYING;
		
		RequestResult result;
		try {
			result = getDeviceList();
		} finally {
			token.set(false);
		}
		return result;
	}

	private RequestResult getDeviceList() {
		String retSrc = null;
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		String macAddr = wifiInfo.getMacAddress();
		// Fallback MAC for when Wi-Fi info reports none; colons are stripped before it is passed
		// on.
		if (macAddr == null) {
			macAddr = "AABBCCDDEEFF";
		}

	    try {
	    	satManager = SatManager.getInstance();
	    		if (needInit) {
	    			satManager.createSatRequest(name, pw, macAddr.replace(":", ""));
	    		}
	    		retSrc = satManager.getDeviceEntryList();

    	    JSONArray result = null;
    	    // A null or empty reply is a failure, and a reply containing that phrase is taken as
    	    // bad credentials.
    	    if (retSrc == null || retSrc.equals("")) {
    	    	return RequestResult.UNKNOWN_ERROR;
    	    } else if (retSrc.contains("wrong user or password")) {
    	    	return RequestResult.USER_PWD_ERROR;
    	    } else {
    	    	// Stands for an empty successful shared list, used unless the shareCamera string
    	    	// resource reads "true".
    	    	String sharedDeviceListResponse = "{\"status\":\"success\",\"error_msg\":\"\",\"result\":[]}";
    	    	if (context.getString(R.string.shareCamera).equals("true")) {
    	    		sharedDeviceListResponse = getSharedDeviceListResponse(name, pw);
    	    	}
    	    	// getSharedDeviceListResponse returns empty on a non-200 status or an I/O failure,
    	    	// and that fails the whole refresh.
    	    	if (sharedDeviceListResponse.equals("")) {
    	    		return RequestResult.UNKNOWN_ERROR;
    	    	}

    	    	// Both replies match the previous ones, so the current list is kept and only the
    	    	// login type is recorded.
    	    	if (lastDeviceListResponse.equals(retSrc) && lastSharedDeviceListResponse.equals(sharedDeviceListResponse)) {
    	    		SVA200Activity.loginType = loginType;
    	    		return RequestResult.SUCCESS;
    	    	}
	    	
    	    	// Snapshots must be copied before clear() drops the entries that hold them.
    	    	backupSnapshot();
	    	
				DeviceListStructure.deviceList.clear();
				// The caches are updated before parsing, so a JSONException below has to empty
				// lastDeviceListResponse again.
				lastDeviceListResponse = retSrc;
				lastSharedDeviceListResponse = sharedDeviceListResponse;
				isChange = true;

        	    if (retSrc != null && !retSrc.equals("")) {
        	    	result = new JSONArray(retSrc);
        	    }
        	    
        	    // A shared status other than "success" gives an empty shared list, not an error.
        	    JSONObject sharedDeviceListResult = new JSONObject(sharedDeviceListResponse);
        	    JSONArray sharedDeviceList;
        	    if (sharedDeviceListResult.getString("status").equals("success")) {
        	    	sharedDeviceList = sharedDeviceListResult.getJSONArray("result");
        	    } else {
        	    	sharedDeviceList = new JSONArray();
        	    }

				// One map serves both lists, so a shared row with a MAC already in the own list
				// merges into that entry and never enters sharedDeviceSort.
				TreeMap<String, DeviceStructure> deviceMap = new TreeMap<String, DeviceStructure>();
				List<DeviceSort> deviceSort = prepareDeviceMap(deviceMap, result, false);
				List<DeviceSort> sharedDeviceSort = prepareDeviceMap(deviceMap, sharedDeviceList, true);

				// The first row is a placeholder titled with the addCamera string, with empty
				// fields and zero numbers.
				DeviceListStructure.addDatum(context.getString(R.string.addCamera), "", context.getString(R.string.addCamera), "", "", "", "", "", "", "", 0, 0, 0, 0, "", "", "", "", "");

				DeviceStructure temp;
				for (int i=0; i<deviceSort.size(); i++) {
					temp = deviceMap.get(deviceSort.get(i).mac);
					temp = setDefaultAccount(temp);
					// Only devices with an RTSP prefix, an MJPEG URL or service type "nvr" are
					// listed; the rest are dropped.
					if (temp.rtspUrlPrefix != null || temp.motionJpegUrl != null || temp.serviceType.equals("nvr")) {
						DeviceListStructure.addDatum(temp);
					}
				}
				
				if (sharedDeviceSort.size() > 0) {
					// Header row for shared devices, added only when at least one shared MAC was
					// new.
					DeviceListStructure.addDatum(DeviceList.SHARED_CAMERA, "", DeviceList.SHARED_CAMERA, "", "", "", "", "", "", "", 0, 0, 0, 0, "", "", "", "", "");
					
					for (int i=0; i<sharedDeviceSort.size(); i++) {
						temp = deviceMap.get(sharedDeviceSort.get(i).mac);
						temp = setDefaultAccount(temp);
						if (temp.rtspUrlPrefix != null || temp.motionJpegUrl != null || temp.serviceType.equals("nvr")) {
							DeviceListStructure.addDatum(temp);
						}
					}
				}
				
				SVA200Activity.loginType = loginType;
				
				// Snapshots and quality are applied after the list is complete, because both look
				// up entries in deviceList.
				P2pManager.updateDevice(true);
				restoreSnapshot();
				getQuality();
				
				Log.d("GetDeviceList", "update success");
    	    }
	    } catch(IllegalArgumentException e) {
			e.printStackTrace();
			LogManager.addLog("get device list failed: " + e.toString() + "\nretSrc: " + retSrc);
			lastDeviceListResponse = "";
			return RequestResult.UNKNOWN_ERROR;
	    } catch(JSONException e) {
			e.printStackTrace();
			LogManager.addLog("get device list failed: " + e.toString() + "\nretSrc: " + retSrc);
			lastDeviceListResponse = "";
			return RequestResult.UNKNOWN_ERROR;
	    }
	    
	    return RequestResult.SUCCESS;
	}
	
	/**
	 * Returns the body of a 200 reply, or an empty string for any other status or a protocol or
	 * I/O exception.
	 */
	private String getSharedDeviceListResponse(String name, String pw) {
		String sharedDeviceListResponse = "";
		// Five-second limits for both connecting and reading.
		int timeoutConnection = 5000;
		int timeoutSocket = 5000;
		String url;
		DefaultHttpClient httpClient;
		if (SVA200Activity.httpsEnable) {
			httpClient = MySSLSocketFactory.createMyHttpClient();
			url = "https://" + SVA200Activity.satAddr + "/query_info.php?list_type=shared&user=" + Uri.encode(name) + "&pwd=" + Uri.encode(pw);
		} else {
			httpClient = new DefaultHttpClient();
			// Without HTTPS the password is not sent: key is the current Unix time in seconds and
			// hash is md5(name + key + pw).
			Long tsLong = System.currentTimeMillis()/1000;
			String key = tsLong.toString();
			String hash = SVA200Activity.md5(name + key + pw);
			url = "http://" + SVA200Activity.satAddr + "/query_info.php?list_type=shared&user=" + Uri.encode(name) + "&key=" + key + "&hash=" + hash;
		}
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpClient.setParams(httpParameters);

		HttpGet request = new HttpGet(url);

		try {
			HttpResponse httpResponse = httpClient.execute(request);
			String response = EntityUtils.toString(httpResponse.getEntity());
			
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				if (response != null) {
					sharedDeviceListResponse = response;
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		return sharedDeviceListResponse;
	}
	
	/**
	 * Each JSON row describes one stream or port of a device. Rows merge into deviceMap by MAC,
	 * and the purpose field decides which fields the row's prefix, path and port fill. Shared and
	 * own rows use different keys for the name and the MAC. Returns only MACs first seen in this
	 * list, sorted with DeviceSort.sortByName.
	 */
	private List<DeviceSort> prepareDeviceMap(TreeMap<String, DeviceStructure> deviceMap, JSONArray deviceList, boolean isSharedDeviceList) throws JSONException {
		List<DeviceSort> deviceSort = new ArrayList<DeviceSort>();
		
		for (int i = 0; i < deviceList.length(); i++) {
			JSONObject device = deviceList.getJSONObject(i);
			String url_prefix = device.getString("url_prefix");
			String is_signal_online = device.getString("is_signal_online");
			String name;
			if (isSharedDeviceList) {
				name = device.getString("name");
			} else {
				name = device.getString("device_name");
			}
			// Names and paths may arrive HTML-escaped; fromHtml turns entities back into text.
			name = Html.fromHtml(name).toString();
			String uid = device.getString("uid");
			String mac_address;
			if (isSharedDeviceList) {
				mac_address = device.getString("mac_addr");
			} else {
				mac_address = device.getString("mac_address");
			}
			String url_path = device.getString("url_path");
			url_path = Html.fromHtml(url_path).toString();
			String port = device.getString("port");
			// A JSON null read with getString gives "null", and it becomes 0 so parseInt succeeds.
			if (port.equals("null")) {
				port = "0";
			}
        	String _cloudProvider = "";
        	String _cloudClientId = "";
        	String _cloudSecret = "";
        	String _cloudRefreshId = "";
			// Cloud fields are read only for the own list and only when googleEnable is set.
			if (!isSharedDeviceList && SVA200Activity.googleEnable) {
				_cloudProvider = device.getString("cloud_provider");
				_cloudClientId = device.getString("cloud_client_id");
				_cloudSecret = device.getString("cloud_secret");
				_cloudRefreshId = device.getString("cloud_refresh_id");
			}
			String _features = device.getString("features");
			String _defaultId = device.getString("default_id");
			String _defaultPw = device.getString("default_pw");
			String _purpose = device.getString("purpose");

			String manufacturer = "";
			// Viewer accounts use a password derived from the device MAC address
			if (_defaultId.equals("SAT_Viewer") || _defaultId.equals("SATViewer") || _defaultId.equals("clouduser")) {
				// For these viewer ids the password is the first 10 hex characters of md5 of the
				// fixed prefix plus the MAC.
				_defaultPw = SVA200Activity.md5("SAT_Viewer" + mac_address).substring(0, 10);
			}
			
			if (device.has("manufacturer")) {
				manufacturer = device.getString("manufacturer") ;
			}

			String model = "";
			if (device.has("model")) {
				model = device.getString("model") ;
			}

			String service_type = "";
			if (device.has("service_type")) {
				service_type = device.getString("service_type");
			}

			String device_type = "";
			if (device.has("device_type")) {
				device_type = device.getString("device_type");
			}
			
			String modelVersion = "";
			if (device.has("device_models_version")) {
				modelVersion = device.getString("device_models_version");
			}

			DeviceStructure temp;
			// A known MAC reuses its entry, so later rows add their URLs; uid, features and online
			// state come from the first row seen.
			if (deviceMap.containsKey(mac_address)) {
				temp = deviceMap.get(mac_address);
			} else {
				int deviceOnline = 0;
				// Both "1" and "true" count as online.
				if (is_signal_online.equals("1") || is_signal_online.equals("true")) {
					deviceOnline = 1;
				}
				temp = new DeviceStructure(name, uid, mac_address, _features, _defaultId, _defaultPw,
												_cloudProvider, _cloudClientId, _cloudSecret, _cloudRefreshId,
												0, 0, HardCode.Variable.cameraControlPort, deviceOnline, 
												manufacturer, model, service_type, device_type, modelVersion);
				temp.deviceName = name;
				if (isSharedDeviceList) {
					temp.deviceMode = DeviceStructure.DeviceMode.DEVICE_MODE_SHARED;
					// Shared devices are marked shared and have quality switching turned off.
					temp.rtspQualityEnabled = false;
				}
				deviceSort.add(new DeviceSort(temp.deviceName, mac_address));
			}
			if (device.has("linker")) temp.linker = device.getString("linker");
			
			// With no purpose, an rtsp prefix fills the low RTSP path. Otherwise a uid starting
			// with "a02" (any case) makes the path an MJPEG URL. Otherwise an http prefix sets
			// only the web port and prefix.
			if (_purpose.equals("")) {
				if (url_prefix.matches("^rtsp.*")) {
					temp.rtspPort = Integer.parseInt(port);
					temp.rtspUrlPrefix = url_prefix;
					temp.rtspUrlLow = url_path;
					// modifyDeviceName keeps the sort key equal to the shown name.
					temp.deviceName = name;
					modifyDeviceName(deviceSort, mac_address, temp.deviceName);
				} else if (uid.length() > 2 && uid.substring(0, 3).toLowerCase(Locale.US).equals("a02")) {
					temp.motionJpegUrl = url_path;
					temp.webPort = Integer.parseInt(port);
					temp.webUrlPrefix = url_prefix;
					temp.deviceName = name;
					modifyDeviceName(deviceSort, mac_address, temp.deviceName);
				} else if (url_prefix.matches("^http.*")) {
					temp.webPort = Integer.parseInt(port);
					temp.webUrlPrefix = url_prefix;
				}
			} else if (_purpose.equals("WBSS")) {
				temp.snapshotUrl = url_path;
				temp.webPort = Integer.parseInt(port);
				temp.webUrlPrefix = url_prefix;
			} else if (_purpose.equals("RVHI")) {
				temp.rtspUrlHigh = url_path;
				temp.rtspPort = Integer.parseInt(port);
				temp.rtspUrlPrefix = url_prefix;
			} else if (_purpose.equals("RVME")) {
				temp.rtspUrlMedium = url_path;
				temp.rtspPort = Integer.parseInt(port);
				temp.rtspUrlPrefix = url_prefix;
			} else if (_purpose.equals("RVLO")) {
				temp.rtspUrlLow = url_path;
				temp.rtspUrlPrefix = url_prefix;
				temp.rtspPort = Integer.parseInt(port);
				temp.rtspUrlPrefix = url_prefix;
				temp.deviceName = name;
				modifyDeviceName(deviceSort, mac_address, temp.deviceName);
			} else if (_purpose.equals("WBCF")) {
				temp.webSetting = url_path;
				temp.webPort = Integer.parseInt(port);
				temp.webUrlPrefix = url_prefix;
			} else if (_purpose.equals("WBMJ")) {
				temp.motionJpegUrl = url_path;
				temp.webPort = Integer.parseInt(port);
				temp.webUrlPrefix = url_prefix;
				// An RTSP prefix already set for this MAC keeps the MJPEG row from renaming the
				// device.
				if (temp.rtspUrlPrefix == null) {
					temp.deviceName = name;
					modifyDeviceName(deviceSort, mac_address, temp.deviceName);
				}
			} else if (_purpose.equals("WBNV")) {
				temp.webPort = Integer.parseInt(port);
				temp.webUrlPrefix = url_prefix;
				temp.deviceName = name;
				modifyDeviceName(deviceSort, mac_address, temp.deviceName);
			} else if (_purpose.equals("CM")) {
				temp.cameraPort = Integer.parseInt(port);
			}

			deviceMap.put(mac_address, temp);
		}			

		// Names are sorted only after all rows are read, since later rows can rename.
		Collections.sort(deviceSort, DeviceSort.sortByName);		
		
		return deviceSort;
	}

	/**
	 * Reads saved {uid, quality} pairs from the deviceData preference and applies each one to the
	 * first list entry with that uid. Values 1 and 2 are kept only if the high or medium path is
	 * non-empty; anything else becomes 3. For example, quality 1 with an empty rtspUrlHigh gives
	 * 3.
	 */
	private void getQuality() {
		SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		String deviceData = settings.getString("deviceData", "");
		
		if (!deviceData.equals("")) {
			try {
				JSONArray qualityList = new JSONArray(deviceData);
				for (int i=0; i<qualityList.length(); i++) {
					JSONObject device = qualityList.getJSONObject(i);
					String uid = device.getString("uid"); 

					for (int j=0; j<DeviceListStructure.deviceList.size(); j++) {
						if (uid != null && uid.equals(DeviceListStructure.deviceList.get(j).deviceUid)) {
							int quality = device.getInt("quality");
							if (quality == 1 && DeviceListStructure.deviceList.get(j).rtspUrlHigh != null && !DeviceListStructure.deviceList.get(j).rtspUrlHigh.equals("")) {
								DeviceListStructure.deviceList.get(j).rtspQuality = quality;
							} else if (quality == 2 && DeviceListStructure.deviceList.get(j).rtspUrlMedium != null && !DeviceListStructure.deviceList.get(j).rtspUrlMedium.equals("")) {
								DeviceListStructure.deviceList.get(j).rtspQuality = quality;
							} else {
								DeviceListStructure.deviceList.get(j).rtspQuality = 3;
							}
							break;
						}
					}
				}
			} catch (JSONException e) {
			    e.printStackTrace();
			}
		}
	}
	
	/**
	 * Renames the first entry with this MAC; a MAC not in this list, such as a shared row merged
	 * into an own device, leaves it unchanged.
	 */
	private void modifyDeviceName(List<DeviceSort> deviceSort, String mac, String name) {
		for (int i=0; i<deviceSort.size(); i++) {
			if (deviceSort.get(i).mac.equals(mac)) {
				deviceSort.get(i).name = name;
				break;
			}
		}
	}

	/**
	 * Credentials are filled only when both are empty, using a HardCode pair picked by the uid's
	 * first three characters in lower case; other prefixes stay empty. This needs a uid of at
	 * least three characters, and a camera port of 0 becomes the HardCode control port.
	 */
	private DeviceStructure setDefaultAccount(DeviceStructure datum) {
		if (datum.defaultId.equals("") && datum.defaultPw.equals("")) {
			String company = datum.deviceUid.substring(0, 3).toLowerCase(Locale.US);
	        if (company.equals("a01")) {
	            datum.defaultId = HardCode.Variable.amtkUserId;
	            datum.defaultPw = HardCode.Variable.amtkUserPwd;
	        } else if (company.equals("z01")) {
	            datum.defaultId = HardCode.Variable.zavioUserId;
	            datum.defaultPw = HardCode.Variable.zavioUserPwd;
	        } else if (company.equals("g01")) {
	            datum.defaultId = HardCode.Variable.gwinstekUserId;
	            datum.defaultPw = HardCode.Variable.gwinstekUserPwd;
	        } else if (company.equals("a02")) {
	            datum.defaultId = HardCode.Variable.assmanUserId;
	            datum.defaultPw = HardCode.Variable.assmanUserPwd;
	        } else if (company.equals("p02")) {
	            datum.defaultId = HardCode.Variable.pixordUserId;
	            datum.defaultPw = HardCode.Variable.pixordUserPwd;
	        }
		}
		
		if (datum.cameraPort == 0) {
			datum.cameraPort = HardCode.Variable.cameraControlPort;
		}
				
		return datum;
	}

	/**
	 * Pairs a device uid with its web port.
	 */
	class WebDevice {
		public String deviceUid;
		public int webPort;
		
		public WebDevice(String deviceUid, int webPort) {
			this.deviceUid = deviceUid;
			this.webPort = webPort;
		}
	}
	
	/**
	 * The map is cleared first, so only the current list's snapshots, keyed by MAC, are kept.
	 */
	private void backupSnapshot() {
		snapshotMap.clear();
		if (DeviceListStructure.deviceList.size() > 0) {
			for (int i=0; i<DeviceListStructure.deviceList.size(); i++) {
				if (DeviceListStructure.deviceList.get(i).snapshot != null) {
					snapshotMap.put(DeviceListStructure.deviceList.get(i).deviceMac, DeviceListStructure.deviceList.get(i).snapshot);
				}
			} 
		}
	}

	/**
	 * Snapshots return only to online devices whose MAC had one before.
	 */
	private void restoreSnapshot() {
		if (snapshotMap.size() > 0) {
			for (int i=0; i<DeviceListStructure.deviceList.size(); i++) {
				String mac = DeviceListStructure.deviceList.get(i).deviceMac;
				if (DeviceListStructure.deviceList.get(i).deviceOnline == 1 && snapshotMap.containsKey(mac)) {
					DeviceListStructure.deviceList.get(i).snapshot = snapshotMap.get(mac);
				}
			} 
		}
	}
}
