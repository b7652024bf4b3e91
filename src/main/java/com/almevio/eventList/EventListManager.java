/*
 * Builds one device's event list by asking the camera over its socket for recordings near the last
 * week, asking the cloud backup service for stored video names, and merging both with
 * EventCombiner. getEventList drives the whole flow. It puts the device data and a fresh
 * EventListStructure in static fields. getFilePath must run before the two list builders, because
 * they resolve local paths through getLocalFilePath, which reads filePath. Each call overwrites
 * the static state left by the previous call.
 */
package com.almevio.eventList;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.setting.GoogleInfo;
import com.almevio.sva201.SVA200Activity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.android.TabLiveView;

public class EventListManager {
	//device type
	public static String doorPhoneType = "";
	//backup setting
	public static final String EVENT_SOURCE 	 	= "syvavio_event_source";
	public static final String EVENT_SOURCE_CAMERA 	= "IP_Camera";
	public static final String EVENT_SOURCE_GOOGLE 	= "Google";
	public static final String EVENT_SOURCE_BOTH	= "both"; 
	
	private static P2pDataStructure p2pData;
	private static EventListStructure eventList;
	private static String filePath;
	
	public static EventListStructure getEventList(String type, P2pDataStructure _p2pData){
		//copy p2pData
		p2pData = _p2pData;
		
		eventList = new EventListStructure();
		//check backup path for both camera record and google video
		getFilePath();
		//get camera list
		boolean isCameraSuccess = getCameraList();
		//get google list
		boolean isGoogleSuccess = getGoogleList();
		LogManager.addLog("EventListManager, result (camera, google): " + isCameraSuccess + ", " + isGoogleSuccess);
		//combine list
		EventCombiner eventCombiner = new EventCombiner(eventList.cameraList, eventList.googleList);
		eventList.combineList = eventCombiner.combine();
		//check activate google
		if(GoogleInfo.needActivateGoogle()) {
			EventListStructure.EventEntry datum = eventList.new EventEntry();
			datum.cameraFileName = GoogleInfo.activateGoogle;
			datum.googleFileName = GoogleInfo.activateGoogle;
			eventList.combineList.add(0, datum);
		}
		// The placeholder counts toward the size, so activation alone gives a non-null result.
		return eventList.combineList.size()>0? eventList: null;
	}
	
	//check file path
	private static void getFilePath() {
		filePath = null;
		
		File root = Environment.getExternalStorageDirectory();
		if(root!=null) {
			filePath = root.getAbsolutePath() + "/";
			//check backup path existence
			if(createFolder(EVENT_SOURCE_CAMERA) && createFolder(EVENT_SOURCE_GOOGLE)) {
				filePath += ("Event_Backup/" + EVENT_SOURCE + "/" + p2pData.deviceMac + "/");
			}
		}
	}
	
	//build local file path inside backup folder, null if not available
	private static String getLocalFilePath(String fileName) {
		if(filePath == null || fileName == null) return null;
		try {
			// Canonical paths resolve ".." and symbolic links. A name such as ../x.mp4 lands
			// outside base and gets null, and so does a name that resolves to base itself.
			String base = new File(filePath).getCanonicalPath();
			String target = new File(filePath + fileName).getCanonicalPath();
			if(!target.startsWith(base + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return filePath + fileName;
	}
	
	//create file folder in sdcard
	private static boolean createFolder(String subDir) {
		File downloadDir = new File(filePath + "Event_Backup/" + subDir + "/" + p2pData.deviceMac);
		boolean exist = true;
		// If a plain file sits at this path, it fails isDirectory, mkdirs returns false, and the
		// folder counts as unavailable.
		if(!downloadDir.exists()||!downloadDir.isDirectory()) {
			exist = downloadDir.mkdirs();
		}
		return exist;
	}
	
	//get camera file list
	private static boolean getCameraList() {
		String cmdReceive = "";
		if(TabLiveView.socket != null){
			//get search time
			Long nowTs = System.currentTimeMillis();
			// The window runs from seven days before now to one day after. Locale.US keeps the
			// formatted digits ASCII.
			Long endTs  = nowTs + (long)24*60*60*1000;
			Long startTs = nowTs - 7*(long)24*60*60*1000;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			String endTime = simpleDateFormat.format(new Date(endTs));
			String startTime = simpleDateFormat.format(new Date(startTs));
			
			String cmdSend;
			if(doorPhoneType.equals("apartment")) {
				//get doorId
				String doorId = getDoorId();
				if(doorId == null) return false;
				// Only the part of the door id after its first 12 characters is sent; an id
				// shorter than that throws StringIndexOutOfBoundsException.
				doorId = doorId.substring(12);
				cmdSend = "door," + startTime + "," + endTime + "," + doorId + ",51"; 
			} else {
				cmdSend = "recording," + startTime + "," + endTime + ",51";
			}
			
			// Makes up to ten attempts and stops at the first non-empty reply; if every reply is
			// empty, the method returns false.
			for(int i = 0;i<10;i++){
				cmdReceive = TabLiveView.socket.sendMsg(cmdSend, true, 50);
				if(!cmdReceive.equals("")){
					break;
				}
			}
			
			if(cmdReceive.equals("")) return false;
			
	    	try {
				JSONObject jsonObject;
	    		eventList.user = p2pData.cameraUserId;
	    		eventList.password = p2pData.cameraUserPwd;
	    		eventList.needDownload = true;
	    		
	    		// The reply must be a JSON array of objects with url, filename and date, and
	    		// purpose is optional. A missing key throws JSONException, which returns false but
	    		// keeps the entries already added.
	    		JSONArray deviceInfo = new JSONArray(cmdReceive);
	    		for (int i = 0; i < deviceInfo.length(); i++) {
	    			jsonObject = deviceInfo.getJSONObject(i);
	    			String url = jsonObject.getString("url");
	    			String fileName = jsonObject.getString("filename");
	    			String date = jsonObject.getString("date");
	    			String purpose = null;
	    			if(jsonObject.has("purpose")) {
	    				purpose = jsonObject.getString("purpose");
	    			}
	    			//remote file
	    			String remoteFilePath = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + url;
	    			// RVEV entries use RTSP on the RTSP port; all others use HTTP on the web port,
	    			// with url appended as the path.
	    			if(purpose != null && purpose.equals("RVEV")) {
	    				remoteFilePath = "rtsp://" + p2pData.cameraLocalIp + ":" + p2pData.rtspLocalPort + url;
	    			}
	    			//local file
	    			String localFilePath = getLocalFilePath(fileName);
	    			//check file is valid
	    			String[] temp = fileName.split("\\.");
	    			// Skips names with no dot, or whose last extension is "log" in any case. For
	    			// example, a.mp4 is kept, while a.LOG and README are skipped.
	    			if (temp.length > 1 && !temp[temp.length - 1].toLowerCase().equals("log")) {
	    				eventList.addCameraDatum(fileName, remoteFilePath, localFilePath, EVENT_SOURCE, EVENT_SOURCE_CAMERA, date);
	    			}
	    		}
	    		return eventList.cameraList.size()>0;
			} catch (JSONException e) {
				Log.e("EventListManager", "getCameraList Error: ", e);
				return false;
			}
		} else {
			LogManager.addLog("EventListManager, socket is null");
			return false;
		}
	}
	
	private static String getDoorId() {
		HttpResponse response;
		DefaultHttpClient httpclient;
		HttpGet request;
		// Over HTTPS the query carries user and pwd. Over HTTP it carries the user name, the
		// current time in seconds as key, and the MD5 of user name, key and password in that
		// order.
		if(SVA200Activity.httpsEnable) {
			//init 
			httpclient = MySSLSocketFactory.createMyHttpClient();
			request = new HttpGet("https://" + SVA200Activity.satAddr + "/backstage_user.php?command=user2doorId"
					+"&user=" + Uri.encode(SVA200Activity.getUserName()) + "&pwd=" + Uri.encode(SVA200Activity.getPassword()));
		} else {
			//init 
			httpclient = new DefaultHttpClient();
			Long tsLong = System.currentTimeMillis()/1000;
			String ts = tsLong.toString();
			String hash = SVA200Activity.md5(SVA200Activity.getUserName() + ts + SVA200Activity.getPassword());
			request = new HttpGet("http://" + SVA200Activity.satAddr + "/backstage_user.php?command=user2doorId"
					+"&user=" + Uri.encode(SVA200Activity.getUserName()) + "&key=" + ts + "&hash=" + hash);
		}
		
		// Create and set HTTP parameters
		int timeoutConnection = 5000;
        int timeoutSocket = 5000;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        httpclient.setParams(httpParameters);
		
		try {
			response = httpclient.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity()); 
			// The door id is returned only for status 200 with a status field other than the text
			// "null" or "false". A missing key throws JSONException, and the method returns null.
			if(response.getStatusLine().getStatusCode() == 200){
				if(retSrc != null){
					try {
						JSONObject jsonObject = new JSONObject(retSrc);
						String str = jsonObject.getString("status");
						if(str != null && !str.equals("null") && !str.equals("false")){
							return jsonObject.getString("door_id");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
    //get google video list
    private static boolean getGoogleList() {
    	// No cloud query is made when there is no device data or cloud client id, or when Google
    	// backup is off.
    	if(p2pData == null || p2pData.cloudClientId.equals("") || !SVA200Activity.googleEnable) return false;

		//prepare date string
		Long nowTs = System.currentTimeMillis();
		Long endTs  = nowTs + (long)24*60*60*1000;
		Long startTs = nowTs - 7*(long)24*60*60*1000;
		// Only year and month are formatted, so the window widens to whole months. The start and
		// end months differ when a month boundary falls inside the window.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM", Locale.US);
		String endTime = simpleDateFormat.format(new Date(endTs));
		String startTime = simpleDateFormat.format(new Date(startTs));
		
		String list = p2pData.satManager.googleBackup(
						p2pData.cloudClientId, 
						p2pData.cloudSecret, 
						p2pData.cloudRefreshId, 
						"", 
						p2pData.deviceUid, 
						"", 
						startTime.substring(0, 4), 
						startTime.substring(4, 6), 
						endTime.substring(0, 4), 
						endTime.substring(4, 6));
		
		// The reply is a colon-separated list of names, and empty pieces are dropped, so a::b
		// gives two entries. Google entries get an empty date.
		String[] temp = list.split(":");
		for(int i=0; i< temp.length; i++) {
			if(!temp[i].equals("")) {
				//local file
				String localFilePath = getLocalFilePath(temp[i]);
				eventList.addGoogleDatum(temp[i], localFilePath, EVENT_SOURCE, EVENT_SOURCE_GOOGLE, "");
			}
		}
		// needDownload is set even when no Google entry was added.
		eventList.needDownload = true;
		return eventList.googleList.size() > 0;
    }
    
	/**
	 * Sends a GET with basic credentials offered to any host and port. It returns the body only
	 * for status 200; any other status, or any caught exception, gives null.
	 */
	private static String basicAuthQuery(String url, String user, String pwd){
		try{
			DefaultHttpClient httpClientBasicAuth = new DefaultHttpClient();
			
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(
				new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials(user, pwd));
			httpClientBasicAuth.setCredentialsProvider(credProvider);
			
			HttpGet request = new HttpGet(url);
			Log.d("getEventList", "url=" + url);
			HttpResponse response = httpClientBasicAuth.execute(request);
			if (response.getStatusLine().getStatusCode() != 200) 
				return null;
			else
				return EntityUtils.toString(response.getEntity());
		} catch(IllegalArgumentException ie){
			Log.e("getEventList", "" + ie.getMessage());
			ie.printStackTrace();
		} catch(ClientProtocolException e) {
			Log.e("getEventList", "" + e.getMessage());
			e.printStackTrace();
		} catch(IOException e) {
			Log.e("getEventList", "" + e.getMessage());
			e.printStackTrace();
		} 
		return null;
	}
}
