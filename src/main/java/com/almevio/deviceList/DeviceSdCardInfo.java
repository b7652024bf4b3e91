/*
 * Shows a device's SD card state as a two-line list. Each resume starts a worker that shows a
 * blocking progress dialog and looks up the device and its P2P data from intent extras. It then
 * queries the card through OptionSettingInterface at the camera's local address and fills three
 * rows: presence, total capacity and status. If the lookup yields nothing usable, a failure dialog
 * is shown and the list stays empty.
 */
package com.almevio.deviceList;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceSdCardInfo extends ListActivity {
	
	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	
	/**
	 * Replaced by a new list at the start of each query, so repeated resumes do not pile up rows.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	String LIST_TITLE = "listTitle";
	String LIST_CONTENT = "listContent";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	private void queryInfo() {
		DeviceSdCardInfoWorker dsciw = new DeviceSdCardInfoWorker();
		dsciw.execute();
	}
	
	protected void onResume() {

		super.onResume();
		queryInfo();
		
	}
	
	private void setList() {
		SimpleAdapter listAdapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, 
				new String[]{LIST_TITLE, LIST_CONTENT}, new int[] {android.R.id.text1, android.R.id.text2});
		setListAdapter(listAdapter);
	}
	
	class DeviceSdCardInfoWorker extends AsyncTask<Void, Void, Void> {
		ProgressDialog loadingDialog;
		boolean hasSdCard = false;
		String capacitySum = "";
		String capacityStatus = "";
		boolean showConnectFail = false;
		
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(DeviceSdCardInfo.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
		
		protected Void doInBackground(Void... params) {
			list = new ArrayList<HashMap<String, String>>();
			getDevice();
			getDeviceSdCardInfo();
			return null;
		}
		
		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			// The failure dialog appears first, then setList installs the adapter, which is empty
			// in that case.
			if (showConnectFail)
				connectFail();
			setList();
		}
		
		private void getDevice() {
			Bundle bundle;
			// Both indices must differ from -1 for a lookup, and a missing key reads as 0. When
			// either index is -1, the fields keep their earlier values; without extras, both are
			// cleared.
			bundle = getIntent().getExtras();
			if (bundle != null) {
				int deviceIndex = bundle.getInt("deviceIndex");
				int p2pIndex = bundle.getInt("p2pIndex");
				if (deviceIndex != -1 && p2pIndex != -1) {
					device = DeviceListStructure.deviceList.get(deviceIndex);
					p2pData = P2pManager.p2pDataList.get(p2pIndex);
				}
			}
			else {
				device = null;
				p2pData = null;
			}
		}
			
		private void getDeviceSdCardInfo() {
			if (device != null && p2pData != null && p2pData.cameraLocalIp != null) {
				String urlHead = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/";
				OptionSettingInterface.Cgi cgi = OptionSettingInterface.create(urlHead, device);
				OptionSettingInterface.SdCardArg sdCardArg = new OptionSettingInterface.SdCardArg();
				cgi.getDeviceSdCardInfo(sdCardArg);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(LIST_TITLE, getString(R.string.sdCard));
				if (sdCardArg.hasSdCard)
					map.put(LIST_CONTENT, getString(R.string.has));
				else
					map.put(LIST_CONTENT, getString(R.string.notHas));
				list.add(map);
				map = new HashMap<String, String>();
				map.put(LIST_TITLE, getString(R.string.capacitySum));
				map.put(LIST_CONTENT, sdCardArg.capacitySum);
				list.add(map);
				map = new HashMap<String, String>();
				map.put(LIST_TITLE, getString(R.string.capacityStatus));
				map.put(LIST_CONTENT, sdCardArg.capacityStatus);
				list.add(map);
			}
			else
				showConnectFail = true;
		}
		
		private void connectFail() {
			DialogManagement dialogManagement = new DialogManagement(DeviceSdCardInfo.this, 
					getString(R.string.sdCard), getString(R.string.connectFail), getString(R.string.ok), null);
			dialogManagement.showDialog();
		}
		
	}

	
}
