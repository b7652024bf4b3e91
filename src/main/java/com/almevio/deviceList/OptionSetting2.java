/*
 * Shows a fixed list of four setting rows for one camera, found by the "uid" extra, and opens a
 * detail screen for each row. On creation it points a shared operation singleton at the camera's
 * local IP and web port and starts a query. If the device, its P2P entry or the IP is missing, it
 * shows a connect-failure dialog instead. onDestroy logs that singleton out.
 */
package com.almevio.deviceList;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;

import java.util.ArrayList;
import java.util.List;

public class OptionSetting2 extends ListActivity {
	/**
	 * Singleton fetched in onCreate. The static setters configure it before queryInfo, and logout
	 * in onDestroy uses the same instance.
	 */
	ChiconyOperation chiconyOperation;
	String deviceUid = null;
	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	int deviceIndex = -1;
	int p2pIndex = -1;
	boolean osdEnable = false;
	boolean motionDetectEnable = false;
	boolean scheduleRecordingEnable = false;
	List<OptionListItem> list = new ArrayList<OptionListItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		
		chiconyOperation = ChiconyOperation.getInstance();
		
		getUid();
		// The list is built at once from fixed labels, before the query and independent of it.
		setSettingList();
		// The query runs only with a matched device, a matched P2P entry and a known local IP.
		if(device != null && p2pData != null && p2pData.cameraLocalIp != null){
			// Context and address are set before the query is started.
			ChiconyOperation.setContext(this);
			ChiconyOperation.setIpPort(p2pData.cameraLocalIp, p2pData.webLocalPort);
			chiconyOperation.queryInfo();
		}else {			
			connectFail();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * All four rows are IMAGE rows, so positions 0 to 3 in onListItemClick map to date and time,
	 * video quality, motion detection and audio detection.
	 */
	private void setListText(){
		list.clear();
		list.add(new OptionListItem(getString(R.string.dateTime), ItemType.IMAGE));
		list.add(new OptionListItem(getString(R.string.videoQuality), ItemType.IMAGE));
		list.add(new OptionListItem(getString(R.string.motionDetect), ItemType.IMAGE));
		list.add(new OptionListItem(getString(R.string.audioDetect), ItemType.IMAGE));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs whenever the activity is destroyed, including after a failed connect where no query
		// was started.
		chiconyOperation.logout();
	}
	
	private void connectFail(){
		new DialogManagement(OptionSetting2.this,
			getString(R.string.option),
			getString(R.string.connectFail),
			getString(R.string.ok),
			null).showDialog();
	}
	
	private void setSettingList(){
		setListText();
		ListView listView = (ListView) findViewById(android.R.id.list);
		//加入 adapter
		OptionSettingAdapter2 adapter = new OptionSettingAdapter2(this, list);
		listView.setAdapter(adapter);
	}

	private void getUid(){
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			deviceUid = bundle.getString("uid");
			if( !(deviceUid == null|| deviceUid.isEmpty()) ){
				getDevice();
			}
		}else {
			deviceUid = null;
		}
	}

	/**
	 * Searches both static lists by uid, and the first match wins. The fields keep their earlier
	 * values when nothing matches, and a null uid matches no P2P entry.
	 */
	private void getDevice(){
		for(int j = 0; j < DeviceListStructure.deviceList.size(); ++j){
			if(DeviceListStructure.deviceList.get(j).deviceUid.equals(deviceUid)){
				device = DeviceListStructure.deviceList.get(j);
				deviceIndex = j;
				break;
			}
		}
		for(int j = 0; j < P2pManager.p2pDataList.size(); ++j){
			if((deviceUid != null) && deviceUid.equals(P2pManager.p2pDataList.get(j).deviceUid) == true){
				p2pData = P2pManager.p2pDataList.get(j);
				p2pIndex = j;
				break;
			}
		}
	}

	public class OptionListItem{
		String name;
		int imageSource = R.drawable.enter;
		boolean switchOn = false;
		ItemType itemType;
		public OptionListItem(String _name, ItemType _itemType){
			name = _name;
			itemType = _itemType;
		}
		public void setSwitchValue(boolean _switchOn){
			switchOn = _switchOn;
		}
	}
	
	public enum ItemType{
		IMAGE,
		SWITCH,
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Repeats the lookup on every tap, but only the quality row passes anything on: it sends
		// the uid. The other three screens start with no extras.
		getDevice();
		
		Bundle bundle = new Bundle();
		if (position == 0){
			Intent intent = new Intent(this, DateTimeSetting2.class);
        	startActivity(intent);
		}else if (position == 1){
			Intent intent = new Intent(this, QualitySetting.class);
        	bundle.putString("uid", deviceUid);
        	intent.putExtras(bundle);
        	startActivity(intent);
		}else if (position == 2){
			Intent intent = new Intent(this, MotionDetectionSetting2.class);
			startActivity(intent);
		}else if (position == 3){
			Intent intent = new Intent(this, AudioDetectionSetting2.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Compares a switch label with the string resources and ignores any label outside the three
	 * known ones.
	 */
	public void mySwitchClickFunction(String name){
		if(name.equals(getString(R.string.osd))){
			clickOsd();
		}else if(name.equals(getString(R.string.motionDetect))){
			clickMotionDetection();
		}else if(name.equals(getString(R.string.scheduleRecording))){
			clickScheduleRecording();
		}					
	}
	
	/**
	 * Only the field changes here; no request is made and the list is not redrawn.
	 */
	private void clickOsd(){
		osdEnable = !osdEnable;
	}
	private void clickMotionDetection(){
		motionDetectEnable = !motionDetectEnable;
	}
	private void clickScheduleRecording(){
		scheduleRecordingEnable = !scheduleRecordingEnable;
	}
	
}
