/*
 * Keeps peer-to-peer tunnels open in a background thread for each device in the shared device
 * list, which it mirrors into the static p2pDataList. Each pass of run() applies pending
 * device-list changes, drops tunnels that SatManager reports as closed, connects online devices
 * and then opens local tunnel ports for connected ones. The loop sleeps 100 ms while either step
 * is incomplete and 3000 ms once both have succeeded. A new tunnel starts a MotionJpegWorker that
 * fetches a snapshot through it, stores it on the matching device and broadcasts an intent.
 * updateDevice() raises a flag under a semaphore that the loop consumes, and stopThread() ends the
 * loop before all connections are torn down.
 */
package com.almevio.p2pData;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.syvavio.sat.SatManager;
import com.almevio.common.HardCode;
import com.almevio.common.LogManager;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.sva201.SVA200Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.videolan.vlc.android.TabLiveView;

public class P2pManager extends Thread {

	/**
	 * SatManager singleton through which every connect, tunnel, state and disconnect call is made.
	 */
	SatManager instance;
	/**
	 * Static, so it is shared with the workers, which stop retrying once it is set; init() resets
	 * it to false, so constructing a new manager clears a pending stop.
	 */
	public static boolean isTerminate = false;
	/**
	 * Set by updateDevice() or updateMotionJpeg() and cleared by checkDeviceUpdate() after it has
	 * synced the lists.
	 */
	private static boolean isDeviceUpdate = false;
	/**
	 * Single-permit semaphore guarding isDeviceUpdate; while it is null (before init or after
	 * deleteP2p) both updateDevice() and checkDeviceUpdate() return without doing anything.
	 */
	private static Semaphore mutexDevice = null;
	public static boolean isP2PReset = false;
	/**
	 * Positions in DeviceListStructure.deviceList of devices that have no P2P entry yet;
	 * checkDeviceUpdate fills it and addDevice drains it.
	 */
	private List<Integer> addDeviceList; 
	
	private final int connectingSleep = 100;
	private final int connectedSleep = 3000;
	
	/**
	 * True when the last connect() or connectTunnel() pass had no failures; while true that step
	 * is skipped, until disconnect or a device update clears it.
	 */
	private boolean isConnectFinish = false;
	private boolean isConnectTunnelFinish = false;
	/**
	 * Set only after deleteP2p has finished, so getStopped() lets callers wait for teardown to
	 * complete.
	 */
	private boolean isStopped = false;
	
	private Context context;
	
	// save device list
	public static List<P2pDataStructure> p2pDataList;

	public P2pManager(final Context context) {
		LogManager.addLog("P2pManager, new");
		this.context = context;
		
		instance = SatManager.getInstance();
		
		init(); // assign the default value
	}
	
	/**
	 * Any tunnel state other than the exact string "true" counts as not connected.
	 */
	public boolean getConnectionStatus(final String deviceUID) {
		return instance.getTunnelState(deviceUID).equals("true");
	}
	
	/**
	 * Linear search by UID; returns -1 when no entry matches.
	 */
	public int getP2PIndex(final String deviceUID) {
		for(int i=0; i<p2pDataList.size(); i++) {
			if(deviceUID.equals(p2pDataList.get(i).deviceUid))
				return i;
		}
		return -1;
	}
	
	/**
	 * Only raises the flag; the loop sees it at its next check, which can be up to 3 s later while
	 * in the connected sleep.
	 */
	public void stopThread() {
		isTerminate = true;
	}
	
	public boolean getStopped() {
		return isStopped;
	}
	
	@Override
	public void run() {
		// getCachePath returns "" when external storage is not mounted, and that empty path is
		// passed as is.
		instance.initCaller(getCachePath());
		while(!isTerminate) {
			// List changes are applied first so that removals and index shifts happen before the
			// per-index tunnel and connect passes.
			checkDeviceUpdate();
			checkTunnelState();
			if(!isConnectFinish) {
				isConnectFinish = connect();
			}
			
			if(!isConnectTunnelFinish) {
				isConnectTunnelFinish = connectTunnel();
			}
			
			int sleep;
			if(isConnectFinish && isConnectTunnelFinish) {
				sleep = connectedSleep;
			} else {
				sleep = connectingSleep;
			}
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Teardown runs only after the loop exits, on this thread.
		deleteP2p();
		isStopped = true;
		LogManager.addLog("P2pManager, end");
	}
	
	/**
	 * Builds one entry per device in the same order, so index i in both lists refers to the same
	 * device until a later sync; a device counts as online only when deviceOnline is 1.
	 */
	private void init() {
		LogManager.addLog("P2pManager, init");
		isP2PReset = false;
		isTerminate = false;
		
		p2pDataList = new ArrayList<P2pDataStructure>();
		mutexDevice = new Semaphore(1);
		addDeviceList = new ArrayList<Integer>();
		
		for(int i=0; i<DeviceListStructure.deviceList.size(); i++) {
			P2pDataStructure newP2pData = new P2pDataStructure(
					DeviceListStructure.deviceList.get(i).deviceName,
					DeviceListStructure.deviceList.get(i).deviceUid,
					DeviceListStructure.deviceList.get(i).deviceMac,
					DeviceListStructure.deviceList.get(i).rtspPort,
					DeviceListStructure.deviceList.get(i).webPort,
					DeviceListStructure.deviceList.get(i).cameraPort,
					null, 
					SVA200Activity.localMac,
					DeviceListStructure.deviceList.get(i).cloudClientId,
					DeviceListStructure.deviceList.get(i).cloudSecret,
					DeviceListStructure.deviceList.get(i).cloudRefreshId,
					DeviceListStructure.deviceList.get(i).defaultId,
					DeviceListStructure.deviceList.get(i).defaultPw,
					DeviceListStructure.deviceList.get(i).deviceOnline == 1,
					DeviceListStructure.deviceList.get(i).snapshotUrl,
					DeviceListStructure.deviceList.get(i).serviceType
					);
			p2pDataList.add(newP2pData);
		}
		
	}
	
	/**
	 * Probes only entries with both connect flags set; a "false" state disconnects the entry,
	 * which makes connect() and connectTunnel() retry it on later passes.
	 */
	private synchronized void checkTunnelState() { 
		int disconnectNum = 0;
		for(int i=0; i<p2pDataList.size(); i++) {
			if(p2pDataList.get(i).isConnect && p2pDataList.get(i).isConnectTunnel) {
				if(instance.getTunnelState(p2pDataList.get(i).deviceUid).equals("false")) {
					LogManager.addLog("P2pManager, tunnel disconnect: " + p2pDataList.get(i).deviceMac);
					disconnect(i);
					disconnectNum ++;
				}
			} else {
				disconnectNum ++;
			}
		}
	}
	
	/**
	 * Skips offline or already-connected entries; a result of "0" means success, and each success
	 * clears isConnectTunnelFinish so the new connection gets a tunnel. Returns true only if no
	 * attempt failed: three attempts with one failure return false, and the loop retries after 100
	 * ms.
	 */
	private synchronized boolean connect() {
		LogManager.addLog("P2pManager, connect");
		int connectFailNum = 0;
		for(int i=0; i<p2pDataList.size(); i++) {
			P2pDataStructure p2pData = p2pDataList.get(i);
			if(!p2pData.isOnline || p2pData.isConnect) continue;
			
			LogManager.addLog("P2pManager, connect UID: " + p2pData.deviceUid);
			p2pData.startConnect = true;
			String result = instance.callerConnect(
				p2pData.deviceUid,
				p2pData.cloudClientId,
				p2pData.cloudSecret,
				p2pData.cloudRefreshId);
			if(result.equals("0")) {
				p2pData.isConnect = true;
				isConnectTunnelFinish = false;
				LogManager.addLog("P2pManager, connected UID: " + p2pData.deviceUid);
				Log.d("P2pManager", p2pData.deviceUid + " connect");
			} else {
				connectFailNum ++;
				LogManager.addLog("P2pManager, connect failed: " + p2pData.deviceMac + ", " + result);
			}
		}
		LogManager.addLog("P2pManager, connect return");
		return connectFailNum == 0;
	}
	
	private synchronized boolean connectTunnel() {
		int connectFailNum = 0;
		for(int i=0; i<p2pDataList.size(); i++) {
			P2pDataStructure p2pData = p2pDataList.get(i);
			
			if(!p2pData.isConnect || p2pData.rtspLocalPort != null) continue;
			
			String result = instance.callerConnectTunnel(
				p2pData.deviceUid, 
				p2pData.deviceRtspPort, 
				p2pData.deviceWebPort, 
				p2pData.deviceCameraPort);

			String[] parts = result.split(":");
			if(parts.length == 4 && checkPort(parts[0]) &&
										 checkPort(parts[1]) &&
										 checkPort(parts[2])) {
				p2pData.rtspLocalPort = parts[0];
				p2pData.webLocalPort = parts[1];				
				p2pData.cameraControlLocalPort = parts[2];
				p2pData.cameraLocalIp = parts[3];
				p2pData.getNegotiationResult(p2pData.deviceUid);
				p2pData.isConnectTunnel = true;
				
				// The worker is created after the local ports and IP are stored, because its URL
				// is built from them.
				MotionJpegWorker mjw = new MotionJpegWorker(i);
				mjw.start();
				Log.d("P2pManager", p2pData.deviceUid + " connect tunnel");
				
			} else { //error
				connectFailNum ++;
				// A reply containing "ERROR" drops the connection so connect() redials it; any
				// other malformed reply keeps the connection and the tunnel is retried on the next
				// pass.
				if(result.contains("ERROR")) {
					disconnect(i);
				}
			}
		}
		
		return connectFailNum == 0;
	}
	
	/**
	 * Returns "" when external storage is not mounted, otherwise a fixed file name under the
	 * backup log folder.
	 */
	private String getCachePath() {
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Event_Backup/Log/";          
        else
        	return path;
        
        return path + "config_cache.dat";
    }	
	
	/**
	 * Only tests that the text parses as an int; the parsed value is discarded.
	 */
	private boolean checkPort(final String strPort) {
		try {
			LogManager.addLog("P2pManager, checkPort: " + strPort);
			Integer.parseInt(strPort);
		} catch(NumberFormatException nfe) {
			return false;
		}
		return true;
	}
	
	/**
	 * Closes the shared TabLiveView socket, resets every entry's flags and local ports, and nulls
	 * the semaphore so later updateDevice calls return at once, then stops the SatManager caller.
	 */
	private void deleteP2p() {
		LogManager.addLog("P2pManager, deleteP2p");
		// stop MJPEG
		if(TabLiveView.socket != null) {
			TabLiveView.socket.close();
			TabLiveView.socket = null;
		}
		
		for(int i=0; i<p2pDataList.size(); i++) {		
			p2pDataList.get(i).startConnect = false;
			p2pDataList.get(i).isConnect = false;
			p2pDataList.get(i).isConnectTunnel = false;
			p2pDataList.get(i).rtspLocalPort = null;
			p2pDataList.get(i).webLocalPort = null;
			p2pDataList.get(i).cameraControlLocalPort = null;
		}
		mutexDevice = null;
		instance.stopCaller();
		LogManager.addLog("P2pManager, deleteP2p end");
	}
	
	public static void updatePriority(final int index) {
	}
	/**
	 * Static entry point for other components; it has no effect before a manager is initialised or
	 * after teardown.
	 */
	public static void updateDevice(final boolean isUpdate) {
		if(mutexDevice == null) {
			return;
		}
		
		try {
			mutexDevice.acquire();
			
			isDeviceUpdate = isUpdate;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mutexDevice.release();
		}	
	}
	
	/**
	 * Matches device-list entries to P2P entries by MAC. Matched entries are checked for changed
	 * settings, unmatched devices are queued for adding, and P2P entries with no device are
	 * disconnected and removed.
	 */
	private synchronized void checkDeviceUpdate() {
		if(mutexDevice == null) {
			return;
		}
		try {
			mutexDevice.acquire();
			// Returning here still runs the finally block, so the permit is released.
			if(!isDeviceUpdate) return;
			
			// Starts zeroed; a 1 marks a P2P entry whose MAC still appears in the device list.
			int [] p2pDataListIndex = new int[p2pDataList.size()];
			for(int i=0; i<DeviceListStructure.deviceList.size(); i++) {
				boolean isMatch = false;
				String deviceMac = DeviceListStructure.deviceList.get(i).deviceMac;
				
				for(int j=0; j<p2pDataList.size(); j++) {
					if(deviceMac.equals(p2pDataList.get(j).deviceMac)) {
						p2pDataListIndex[j] = 1;
						isMatch = true;
						checkNeedReconnect(DeviceListStructure.deviceList.get(i), p2pDataList.get(j), j);
						break;
					}
				}
				
				if(!isMatch) {
					addDeviceList.add(i); // save the index
				}
			}

			// check if there are devices that are not found
			for(int i=0; i<p2pDataListIndex.length; i++) {
				if(p2pDataListIndex[i] == 0) { // these devices are deleted
					disconnect(i);
				}
			}
			
			int removeNum = 0;
			// removeNum corrects for earlier removals: for marks [0,1,0], index 0 is removed, then
			// the original index 2 is now at 2-1=1.
			for(int i=0; i<p2pDataListIndex.length; i++) {
				if(p2pDataListIndex[i] == 0) { // remove
					LogManager.addLog("P2pManager, remove device: " + i + "/" + p2pDataList.size());
					p2pDataList.remove(i - removeNum);
					removeNum ++;
				}
			}
			
			// Additions run after removals, so insert positions refer to the current device-list
			// order.
			if(addDeviceList.size() > 0) {
				addDevice();
			}
			// Clearing both finish flags forces full connect and tunnel passes on the next loop.
			isDeviceUpdate = false; //not to update P2P
			isConnectTunnelFinish = false;
			isConnectFinish = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if(mutexDevice != null) {
				mutexDevice.release();
			}
		}	
	}
	
	/**
	 * Copies any changed cloud credentials or ports into the entry and disconnects it so the next
	 * connect() uses the new values; the online flag is always refreshed.
	 */
	private void checkNeedReconnect(final DeviceStructure device, final P2pDataStructure p2pData, final int index) {
		
		boolean needReconnect = false;
		boolean isOnline = device.deviceOnline == 1;
		if(!device.cloudClientId.equals(p2pData.cloudClientId))  {
			needReconnect = true; p2pDataList.get(index).cloudClientId = device.cloudClientId;
		}
		if(!device.cloudRefreshId.equals(p2pData.cloudRefreshId)) {
			needReconnect = true; p2pDataList.get(index).cloudRefreshId = device.cloudRefreshId;
		}
		if(!device.cloudSecret.equals(p2pData.cloudSecret)) {
			needReconnect = true; p2pDataList.get(index).cloudSecret = device.cloudSecret;
		}
		if(device.rtspPort != p2pData.deviceRtspPort) {
			needReconnect = true; p2pDataList.get(index).deviceRtspPort = device.rtspPort;
		}
		if(device.webPort != p2pData.deviceWebPort) {
			needReconnect = true; p2pDataList.get(index).deviceWebPort = device.webPort;
		}
		if(device.cameraPort != p2pData.deviceCameraPort) {
			needReconnect = true; p2pDataList.get(index).deviceCameraPort = device.cameraPort;
		}
		// reconnect when the device went offline
		if(!isOnline && p2pData.isOnline) {
			needReconnect = true;
		}
		p2pDataList.get(index).isOnline = isOnline;
		
		if(needReconnect) { // need reconnect
			disconnect(index);
		}
	}
	
	/**
	 * disconnect the device at the given index
	 * @param index P2P connection index
	 */
	private void disconnect(final int index) {
		LogManager.addLog("P2pManager, disconnect: UID " + p2pDataList.get(index).deviceUid);
		instance.callerDisconnect(p2pDataList.get(index).deviceUid);
		p2pDataList.get(index).isConnect = false;
		p2pDataList.get(index).isConnectTunnel = false;
		p2pDataList.get(index).rtspLocalPort = null;
		p2pDataList.get(index).webLocalPort = null;				
		p2pDataList.get(index).cameraControlLocalPort = null;
		isConnectTunnelFinish = false;
		isConnectFinish = false;
	}
	
	/**
	 * device update, only add
	 */
	private void addDevice() {
		for(int i=0; i<addDeviceList.size(); i++) {
			
			int index = addDeviceList.get(i);
			DeviceStructure device = DeviceListStructure.deviceList.get(index);
			
			P2pDataStructure newP2pData = new P2pDataStructure(
					device.deviceName,
					device.deviceUid,
					device.deviceMac,
					device.rtspPort,
					device.webPort,
					device.cameraPort,
					null, 
					SVA200Activity.localMac,
					device.cloudClientId,
					device.cloudSecret,
					device.cloudRefreshId,
					device.defaultId,
					device.defaultPw,
					device.deviceOnline == 1,
					device.snapshotUrl,
					device.serviceType
					);	
			
			LogManager.addLog("P2pManager, add device: " + index + "/" + p2pDataList.size());
			p2pDataList.add(index, newP2pData);
			
		}
		addDeviceList.clear(); // empty the list
	}
	
	private void initPriority() {
	}
	
	/**
	 * start to get MJPEG
	 */
	public synchronized void updateMotionJpeg() {
		isDeviceUpdate = true;
		checkDeviceUpdate();
		for(int i=0; i<p2pDataList.size(); i++) {
			if(p2pDataList.get(i).deviceName == DeviceList.ADD_CAMERA ||
			   p2pDataList.get(i).deviceName == DeviceList.SHARED_CAMERA) continue;
			MotionJpegWorker mjw = new MotionJpegWorker(i);
			mjw.start();
		}
	}
	
	/**
	 * One-shot thread that fetches a single snapshot for the entry at datumIndex and stores it on
	 * the device at the same index.
	 */
	private class MotionJpegWorker extends Thread {

		private P2pDataStructure p2pData;
		private int datumIndex;
		private String url;
		
		public MotionJpegWorker(final int index) {
			datumIndex = index;
			p2pData = p2pDataList.get(index);
			// "nvr" entries never get a URL, so their worker's run() returns at once.
			if(p2pData.serviceType.equals("nvr") == false) {
				getUrl();
			}
		}
		
		@Override
		public void run() {
			if(url == null) return;
			
			// Up to three attempts one second apart, ending early on success or termination; the
			// image is stored only if the device list still has that index.
			for(int i=0; i<3; i++) {
				Bitmap temp = getMotionJpeg(url, p2pData.cameraUserId, p2pData.cameraUserPwd);
				if(temp != null && !isTerminate &&
				   DeviceListStructure.deviceList.size() > datumIndex) {
					DeviceListStructure.deviceList.get(datumIndex).snapshot = temp;
					updateDeviceImage();
					break;
				} 
				
				if(isTerminate) {
					break;
				} 
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
		
		/**
		 * Tells listeners of this action that device snapshots changed.
		 */
		private void updateDeviceImage() {
			
			Intent intent = new Intent();
			intent.setAction("com.syvavio.deviceList.updateDeviceReceiver.BROADCAST_ACTION");
			context.sendBroadcast(intent); 	
		}
		
		private void getUrl() {
			// the UID prefix identifies the camera vendor
			String company = p2pData.deviceUid.substring(0, 3).toLowerCase();
			if(p2pData.snapshotUrl != null) { 
				url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + p2pData.snapshotUrl;
			}
			else if(company.equals("a01")) {
				url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.amtkMotionJpeg;
			} else if(company.equals("z01")) {
				url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.zavioMotionJpeg;
			} else if(company.equals("g01")) {
				url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.gwinstekMotionJpeg;
			} else if(company.equals("a02")) {
				url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.assmanMotionJpeg;
			} else if(company.equals("p02")) {
				url = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + HardCode.Variable.pixordMotionJpeg;
			}
			LogManager.addLog("P2pManager, motion jpeg url: " + url);
		}
		
		/**
		 * Uses basic credentials for any host and port; a non-200 status, an empty body, an
		 * undecodable image or an HTTP or IO error gives null, and a decoded image is scaled to
		 * 100x75.
		 */
		private Bitmap getMotionJpeg(final String url, final String user, final String pwd) {
			
			Bitmap retSrc;
		    try {
		    	DefaultHttpClient httpClient = new DefaultHttpClient();
		        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		    	credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
		    			new UsernamePasswordCredentials(user, pwd));
		    	httpClient.setCredentialsProvider(credentialsProvider);

				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = httpClient.execute(httpGet);
				if(response.getStatusLine().getStatusCode() != 200) {
					retSrc = null;
				} else {
					InputStream in = response.getEntity().getContent();
					if(in != null)
						retSrc = BitmapFactory.decodeStream(in);
					else
						retSrc = null;
					if(retSrc != null)
						retSrc = Bitmap.createScaledBitmap(retSrc, 100, 75, true); // resize
				}
		    } catch (IllegalArgumentException e) {
		    	retSrc = null;
			} catch (ClientProtocolException e) {
				retSrc = null;
			} catch (IOException e) {
				retSrc = null;
			}
			return retSrc;	
		}
	}
	
	
}
