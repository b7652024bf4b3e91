/*
 * Shows firmware update rows for the devices held in the static JSON array devices. A floating
 * overlay window holds an update-all button. ListMonitor, a background thread, runs about every
 * three seconds: it expires timed-out updates through InfoSystem.checkUpdateTimeout, then posts
 * setList to the UI thread, which rebuilds the adapter with each row's name, version, online text
 * and button state. update(mac) starts a SocketWorker that sends an update command to the device's
 * local control port, then stamps the device's entry with "updateTime". Any entry carrying
 * "updateTime" counts as already updating, which disables its row and affects the update-all
 * button.
 */
package com.almevio.setting;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.almevio.common.LogManager;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.socket.MySocket;
import com.almevio.sva201.R;
import com.almevio.versionManagement.VersionFunction;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdate extends ListActivity{
	ListMonitor listMonitor;
	FirmwareAdapter listItemAdapter;
	/**
	 * Each element is read for "mac_addr", "name", "proposed", "fw_url" and an optional
	 * "updateTime". While it is null, setList and the monitor's timeout check do nothing.
	 */
	public static  JSONArray devices = null;
	
	private LinearLayout mUpdateOverlay;
	private WindowManager.LayoutParams updateParam;
	private Button mUpdate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_list_view);
		// Must run before setSettingPos, which writes into updateParam and relayouts
		// mUpdateOverlay, both created here.
		createOverlay();
		setSettingPos();
		listMonitor = new ListMonitor();
		listMonitor.start();
	}
	
	@Override
	protected void onPause(){
		// Only halts the monitor's countdown, so no list refreshes are posted while the activity
		// is paused.
		listMonitor.pause = true;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The monitor checks terminate after each one-second sleep, so it returns within about a
		// second. The overlay was added straight to the window manager, so it has to be removed
		// here.
		listMonitor.terminate = true;
		getWindowManager().removeView(mUpdateOverlay);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {	
		listMonitor.pause = false;
		super.onResume();
	}

	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**********************************************************************************/
	private void createOverlay(){
		final LayoutInflater overlayInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mUpdateOverlay = (LinearLayout)overlayInflater.inflate(R.layout.fw_update_overlay, null);
		mUpdateOverlay.setVisibility(View.GONE);
		
		// The overlay is its own application window: full width, wrapped height and not focusable,
		// so key input stays with the activity below.
		final int LayoutParamWindow = WindowManager.LayoutParams.TYPE_APPLICATION;
		final int LayoutParamFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		final int LayoutParamFormat = PixelFormat.TRANSPARENT;
			
		updateParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,  
				WindowManager.LayoutParams.WRAP_CONTENT, LayoutParamWindow, LayoutParamFlag, LayoutParamFormat);
		
		getWindowManager().addView(mUpdateOverlay, updateParam);
		setUpdateFunction();
	}
	
	private void setSettingPos(){
		Point size = new VersionFunction().getSize(getWindowManager().getDefaultDisplay());
	
		// Sets the overlay's y offset to the display height that VersionFunction.getSize reports.
		updateParam.y = size.y;
	
		getWindowManager().updateViewLayout(mUpdateOverlay, updateParam);
	}
	
	
	private void showOverlay(boolean isShow){
		int show;
		if(isShow)
			show = View.VISIBLE;
		else
			show = View.GONE;
		
		// Called on every list rebuild, so the button's enabled state follows the current
		// "updateTime" flags.
		mUpdate.setEnabled(checkUpdateAllEnable());
		mUpdateOverlay.setVisibility(show);
	}
	
	private void setUpdateFunction(){
		
		mUpdate = (Button)mUpdateOverlay.findViewById(R.id.buttonUpadateAll);
		mUpdate.setOnClickListener(mUpdateListener);
		
	}
	private OnOneOffClickListener mUpdateListener = new OnOneOffClickListener(1000) {
		
		@Override
		public void onOneClick(View v) {
			LogManager.addLog("click update all");
			if (listItemAdapter != null){
				listItemAdapter.updateAll();
			}
			reset();
		}
	};
	
	
	/**********************************************************************************/
	public void setList(){
		// Each call builds a new item list and a new FirmwareAdapter from scratch. It does not
		// patch the existing rows.
		if (devices != null) {
	        ListView list = getListView();
	        int onlineStatus;
	        ArrayList<HashMap<String, Object>> remoteWindowItem = new ArrayList<HashMap<String, Object>>();
	        for (int i = 0; i < devices.length(); i++) {
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            try {
	                JSONObject obj = devices.getJSONObject(i);
	                
	                String onlineText;
	                String groupMac = obj.getString("mac_addr");
	                
	    			map.put("name", obj.getString("name"));
	    			map.put("mac", groupMac);
	    			map.put("version", obj.getString("proposed"));
	    	
	    			// Example: a device with deviceOnline 1 but no P2P connection gets 0, which
	    			// shows the connecting text.
	    			onlineStatus = getOnlineStatus(groupMac);
					if (onlineStatus == 1){
						onlineText = getString(R.string.p2pOnline);
					}
					else if (onlineStatus == 0){
						onlineText =  getString(R.string.p2pConnecting);
					}
					else{
						onlineText =  getString(R.string.p2pOffline);
					}
					map.put("online", onlineText);
					
					// An "updateTime" key means an update was already sent, so the row shows the
					// install label instead of the update label.
					boolean updating = getButtonClick(obj);
					
					String updateString;
					if (updating){
						updateString = getString(R.string.fwBtnInstall);
					}
					else{
						updateString = getString(R.string.fwBtnUpdate);
					}
					
					map.put("buttonString", updateString);
					
					// A row is clickable only when it is not updating and its status is exactly 1.
					// Both connecting (0) and offline (-1) rows are locked.
					if ((updating) || (onlineStatus != 1)){
						map.put("clickable", false);
					}
					else{
						map.put("clickable", true);
					}
	                // An object missing any required key throws before this line and is skipped,
	                // so the list can be shorter than devices.
	                remoteWindowItem.add(map);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        
	        // The update-all overlay appears only when at least one row was built.
	        if (remoteWindowItem.size() > 0){
	        	showOverlay(true);
	        }
	        else{
	        	showOverlay(false);
	        }
	        listItemAdapter = new FirmwareAdapter(this, remoteWindowItem);
	        
	        list.setAdapter(listItemAdapter);
	        list.setEnabled(false);
		}
	}
	
	
	// 1 = online and p2p connected, 0 = connecting or unknown device, -1 = offline
	private int getOnlineStatus(String mac){
		DeviceStructure dev;
		// The first device with a matching MAC decides the result. A MAC absent from deviceList
		// falls through with 0, the same as connecting.
		int ret = 0;
		
		for (int i = 0; i < DeviceListStructure.deviceList.size(); i++){
			dev = DeviceListStructure.deviceList.get(i);
			if (mac.equals(dev.deviceMac)){
				if (dev.deviceOnline  == 1){
					boolean isP2pConnect = DeviceList.p2pManager.getConnectionStatus(dev.deviceUid);
					if (isP2pConnect){
						ret = 1;
					}
					else
						ret = 0;
				}
				else
					ret = -1;
				
				return ret;
			}
		}
		
		return ret;
	}
	
	private boolean getButtonClick(JSONObject obj){
		return obj.has("updateTime");
	}
	
	
	public void update(String mac){
		// The SocketWorker constructor reads the version and URL from devices on this thread,
		// before the timestamp below is written.
		SocketWorker socketWorker = new SocketWorker(mac);
		socketWorker.start();
		
		synchronized (devices){
			// Seconds since the epoch; this timestamp is what the monitor passes to
			// checkUpdateTimeout.
			Long tsLong = System.currentTimeMillis()/1000;
			
			InfoSystem.setUpdateTime(devices, mac, tsLong);
		}
		
		mUpdate.setEnabled(checkUpdateAllEnable());
	}
	
	private boolean checkUpdateAllEnable(){
		// Returns true at the first entry without "updateTime". A null or empty array, or one
		// where every entry is updating, gives false.
		boolean ret = false;
		if (devices != null){
			for (int i = 0; i < devices.length(); i++) {
	            JSONObject obj;
				try {
					obj = devices.getJSONObject(i);
					boolean updateTime = obj.has("updateTime");
					if (!updateTime){
						ret = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		}
		
		return ret;
	}
	
	
	public static int getDeviceNum(){
		// Counts the entries that are not yet updating. Example: three devices, one with
		// "updateTime", gives 2.
		int ret = 0;
		
		if (devices == null){
			ret = 0;
		}
		else{
			for (int i = 0; i < devices.length(); i++) {
	            JSONObject obj;
				try {
					obj = devices.getJSONObject(i);
					boolean updateTime = obj.has("updateTime");
					if (!updateTime){
						ret++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		}
		return ret;
	}
	
	private class SocketWorker extends Thread{
		MySocket socket = null;
		P2pDataStructure p2pData = null;
		String fwVersion = null;
		String fwUrl = null;
		
		public SocketWorker(String mac){
			// Takes the first P2P entry with this MAC. If none matches, p2pData stays null and run
			// only logs invalid data.
			for (int i = 0; i < P2pManager.p2pDataList.size(); i++){
				P2pDataStructure entry = P2pManager.p2pDataList.get(i);
				if (entry.deviceMac.equals(mac)){
					p2pData = entry;
					break;
				}
			}
			
			if (devices != null) {
				for (int i = 0; i < devices.length(); i++) {
					try {
						JSONObject obj = devices.getJSONObject(i);
						String groupMac = obj.getString("mac_addr");
						
						// There is no break, so if several entries share the MAC, the last one's
						// version and URL win.
						if (groupMac.equals(mac)){
							fwVersion = obj.getString("proposed");
							fwUrl = obj.getString("fw_url");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
		@Override
		public void run(){
			if (p2pData != null && fwVersion != null && fwUrl != null){
				// retry the connection up to 10 times, 3 seconds apart
				for (int i = 0; i < 10; i++){
					// Each pass creates a socket only while none exists, so a failed attempt keeps
					// the same MySocket and later passes only re-check isConnect();
					// P2pManager.isTerminate ends the thread, closing a socket already made.
					if ((socket == null) && (!P2pManager.isTerminate))
						socket = new MySocket(p2pData.cameraLocalIp, Integer.parseInt(p2pData.cameraControlLocalPort));
					else if (P2pManager.isTerminate) {
						if (socket != null)
							socket.close();
						return;
					}
					
					if (socket.isConnect()){
						LogManager.addLog("FirmwareUpdate, socket is connected");
						// The command is one newline-terminated line, "update,<version>,<url>". If
						// all ten attempts fail, nothing is sent, and the socket is closed after
						// roughly thirty seconds.
						socket.sendMsg("update," + fwVersion +","+ fwUrl + "\n", false);
						break;
					}
					else{
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Reached only when the loop ran at least once with isTerminate false, so socket
				// is set here; an early return from the loop closes it itself.
				socket.close();
			}
			else{
				LogManager.addLog("FirmwareUpdate, invalid data");
			}
			
		}
	}
	
	/**********************************************************************************/
	class ListMonitor extends Thread{
		boolean terminate = false;
		boolean pause = false;
		Handler uiHandler = new Handler();
		
		@Override
		public void run(){
			// Each cycle expires stale update stamps, queues a UI refresh, then waits.
			while (!terminate){
				
				if (devices != null){
					synchronized (devices){
						Long tsLong = System.currentTimeMillis()/1000;
						
						// checkUpdateTimeout returns an array, and the static devices field is
						// replaced with it, so later readers see that result.
						devices = InfoSystem.checkUpdateTimeout(devices, tsLong);					
					}
				}
				
				// setList touches views, so it must run on the UI thread. uiHandler is created
				// when ListMonitor is constructed in onCreate, on the main thread, so posts land
				// there.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						setList();
					}
				});
				// wait about 3 seconds; the countdown halts while paused
				for (int i = 0; i < 3; i++){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Decrementing i undoes the loop increment, so while paused the thread keeps
					// sleeping in one-second steps without finishing its wait. terminate is still
					// checked every second.
					if (pause){
						i--;
					}
					
					if (terminate){
						return;
					}
				}
			}
		}
	}
	
}
