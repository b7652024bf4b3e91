/*
 * Shows the settings list for one camera, picked by the "uid" extra: six rows that open detail
 * screens and three on/off switches. On creation, and at a resume while needQueryInfo is set, a
 * background worker reads the three switch states over HTTP from the camera's local address.
 * Tapping a switch flips its field and runs a worker that sends the new value. Each worker blocks
 * the screen with a progress dialog, shows a connect-failure or success dialog, and then rebuilds
 * the list from the three boolean fields. The device and its P2P entry are found by matching the
 * uid against two static lists, and their indexes are passed on to the detail screens.
 */
package com.almevio.deviceList;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;

import java.util.ArrayList;
import java.util.List;

public class OptionSetting extends ListActivity {
	/**
	 * Public static flag: when it is true at onResume, the switch states are read again. onResume
	 * sets it back to false whether or not it was set.
	 */
	public static boolean needQueryInfo = false;
	
	String deviceUid = null;
	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	/**
	 * Positions of the matched entries in DeviceListStructure.deviceList and
	 * P2pManager.p2pDataList. They stay -1 when nothing matches, and that -1 is then what the
	 * detail screens receive.
	 */
	int deviceIndex = -1;
	int p2pIndex = -1;
	/**
	 * Current switch states. A GET worker overwrites them from the camera's reply, and each switch
	 * tap flips one before it is sent.
	 */
	boolean osdEnable = false;
	boolean motionDetectEnable = false;
	boolean scheduleRecordingEnable = false;
	/**
	 * Rows shown by the adapter. setListText rebuilds this object in place, so each new adapter is
	 * handed this same list.
	 */
	List<OptionListItem> list = new ArrayList<OptionListItem>();
	/**
	 * Created on the first worker run that has a device and an address, then reused. Later runs
	 * keep the first urlHead and camera type even if those change.
	 */
	OptionSettingInterface.Cgi cgi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		
		getUid();
		// The list is not drawn until this worker finishes, because setSettingList runs only in
		// onPostExecute.
		queryInfo();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The order here fixes the positions onListItemClick relies on: rows 0 to 5 open screens and
	 * rows 6 to 8 are switches. Each switch's checked state is copied from its field at build
	 * time, so the list must be rebuilt to show new values.
	 */
	private void setListText(){
		list.clear();
		list.add(new OptionListItem(getString(R.string.cameraName), ItemType.IMAGE));
		list.add(new OptionListItem(getString(R.string.sdCard), ItemType.IMAGE));
		list.add(new OptionListItem(getString(R.string.warningSetting), ItemType.IMAGE));
		list.add(new OptionListItem(getString(R.string.dateTime), ItemType.IMAGE));
		list.add(new OptionListItem(getString(R.string.system), ItemType.IMAGE));
		list.add(new OptionListItem(getString(R.string.videoQuality), ItemType.IMAGE));
		
		OptionListItem tempItem = null;
		tempItem = new OptionListItem(getString(R.string.osd), ItemType.SWITCH);
		tempItem.setSwitchValue(osdEnable);
		list.add(tempItem);
		tempItem = new OptionListItem(getString(R.string.motionDetect), ItemType.SWITCH);
		tempItem.setSwitchValue(motionDetectEnable);
		list.add(tempItem);
		tempItem = new OptionListItem(getString(R.string.scheduleRecording), ItemType.SWITCH);
		tempItem.setSwitchValue(scheduleRecordingEnable);
		list.add(tempItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(needQueryInfo){
			queryInfo();
		}
		needQueryInfo = false;
	}

	private void queryInfo(){
		// Reads all three switch states, then redraws the list.
		new OptionSettingWorker(WorkerType.GET).execute();
	}

	private void setSettingList(){
		setListText();
		ListView listView = (ListView) findViewById(android.R.id.list);
		//加入 adapter
		OptionSettingAdapter adapter = new OptionSettingAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * Sets deviceUid from the "uid" extra, and only a non-empty uid starts the lookup. With no
	 * extras, device and p2pData stay null, so every worker reports a connect failure.
	 */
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
	 * Searches both static lists by uid, and the first match wins. When nothing matches, the
	 * previous device, p2pData and indexes are kept, not reset.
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
			// A list click calls this again, also on a screen opened without a uid; then nothing
			// matches.
			if((deviceUid != null) && deviceUid.equals(P2pManager.p2pDataList.get(j).deviceUid) == true){
				p2pData = P2pManager.p2pDataList.get(j);
				p2pIndex = j;
				break;
			}
		}
	}

	/**
	 * One row: its label, the arrow image used by IMAGE rows, and the checked state used by SWITCH
	 * rows. The adapter reads these fields directly.
	 */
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
		// Repeats the uid lookup so the indexes passed on follow any change in the two static
		// lists since onCreate. A uid that is no longer present keeps the old values.
		getDevice();
		
		Bundle bundle = new Bundle();
		// Positions follow setListText: 0 name, 1 SD card, 2 warning, 3 date and time, 4 system, 5
		// video quality. Taps on rows 6 to 8, the switch rows, start nothing.
		if (position == 0){
			Intent intent = new Intent(this, ModifyDeviceName.class);
        	bundle.putInt("deviceIndex", deviceIndex);
        	intent.putExtras(bundle);
        	startActivity(intent);
		}else if (position == 1){
			Intent intent = new Intent(this, DeviceSdCardInfo.class);
        	bundle.putInt("deviceIndex", deviceIndex);
        	bundle.putInt("p2pIndex", p2pIndex);
        	intent.putExtras(bundle);
        	startActivity(intent);
		}else if (position == 2){
			Intent intent = new Intent(this, WarningSetting.class);
        	bundle.putInt("deviceIndex", deviceIndex);
        	bundle.putInt("p2pIndex", p2pIndex);
        	intent.putExtras(bundle);
        	startActivity(intent);
		}else if (position == 3){
			Intent intent = new Intent(this, DateTimeSetting.class);
        	bundle.putInt("deviceIndex", deviceIndex);
        	bundle.putInt("p2pIndex", p2pIndex);
        	intent.putExtras(bundle);
        	startActivity(intent);
		}else if (position == 4){
			Intent intent = new Intent(this, SystemSetting.class);
        	bundle.putInt("deviceIndex", deviceIndex);
        	bundle.putInt("p2pIndex", p2pIndex);
        	intent.putExtras(bundle);
        	startActivity(intent);
		}else if (position == 5){
			// The quality screen receives the uid itself instead of the indexes.
			Intent intent = new Intent(this, QualitySetting.class);
        	bundle.putString("uid", deviceUid);
        	intent.putExtras(bundle);
        	startActivity(intent);
		}
	}
	
	/**
	 * Called by the adapter with the tapped switch's tag, which holds the row label. The label is
	 * compared with the same strings setListText used, so any other text does nothing.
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
	 * The field is flipped before the worker starts because the worker sends the current field
	 * value. Afterwards the field takes whatever value the call leaves in the argument.
	 */
	private void clickOsd(){
		osdEnable = !osdEnable;
		new OptionSettingWorker(WorkerType.SET_OSD).execute();
	}
	private void clickMotionDetection(){
		motionDetectEnable = !motionDetectEnable;
		new OptionSettingWorker(WorkerType.SET_MotionDetection).execute();
	}
	private void clickScheduleRecording(){
		scheduleRecordingEnable = !scheduleRecordingEnable;
		new OptionSettingWorker(WorkerType.SET_ScheduleRecording).execute();
	}
	
	public enum WorkerType{
		GET,
		SET_OSD,
		SET_MotionDetection,
		SET_ScheduleRecording,
	};
	
	/**
	 * One task per request. type picks which values are read or written; the background step talks
	 * to the camera through cgi and the shared boolean fields, and the UI step reports the result
	 * and redraws.
	 */
	class OptionSettingWorker extends AsyncTask<Void, Void, Void>{
		ProgressDialog loadingDialog;
		WorkerType type;
		/**
		 * Set in the background step and read in onPostExecute.
		 */
		boolean showConnectFail = false;
		String urlHead;
		
		public OptionSettingWorker(WorkerType workerType) {
			 super();
			 type = workerType;
		}

		@Override
		protected void onPreExecute(){
			loadingDialog = new ProgressDialog(OptionSetting.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses the
			// dialog.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Without a matched device, a matched P2P entry and a local IP, nothing is sent and a
			// connect failure is reported.
			if(device != null && p2pData != null && p2pData.cameraLocalIp != null){
				urlHead = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/";
				if(cgi == null){
					cgi = OptionSettingInterface.create(urlHead, device);
				}
				
				if(type == WorkerType.GET){
					// Each argument starts with the current field value, so if the call leaves
					// isEnable alone, the field keeps its old value.
					OptionSettingInterface.EnableArg osdArg = new OptionSettingInterface.EnableArg(osdEnable);
					cgi.getOsd(osdArg);
					osdEnable = osdArg.isEnable;
					
					OptionSettingInterface.EnableArg motionDetectionArg = new OptionSettingInterface.EnableArg(motionDetectEnable);
					cgi.getMotionDetection(motionDetectionArg);
					motionDetectEnable = motionDetectionArg.isEnable;
					
					OptionSettingInterface.EnableArg scheduleRecordingArg = new OptionSettingInterface.EnableArg(scheduleRecordingEnable);
					cgi.getScheduleRecording(scheduleRecordingArg);
					scheduleRecordingEnable = scheduleRecordingArg.isEnable;
					
					// The failure dialog appears only when all three reads report failure. One
					// successful read is enough to skip it.
					showConnectFail = osdArg.showConnectFail && motionDetectionArg.showConnectFail
							&& scheduleRecordingArg.showConnectFail;
				}else if(type == WorkerType.SET_OSD){
					OptionSettingInterface.EnableArg osdArg = new OptionSettingInterface.EnableArg(osdEnable);
					cgi.setOsd(osdArg);
					osdEnable = osdArg.isEnable;
					showConnectFail = osdArg.showConnectFail;
				}else if(type == WorkerType.SET_MotionDetection){
					OptionSettingInterface.EnableArg motionDetectionArg = new OptionSettingInterface.EnableArg(motionDetectEnable);
					cgi.setMotionDetection(motionDetectionArg);
					motionDetectEnable = motionDetectionArg.isEnable;
					showConnectFail = motionDetectionArg.showConnectFail;
				}else if(type == WorkerType.SET_ScheduleRecording){
					OptionSettingInterface.EnableArg scheduleRecordingArg = new OptionSettingInterface.EnableArg(scheduleRecordingEnable);
					cgi.setScheduleRecording(scheduleRecordingArg);
					scheduleRecordingEnable = scheduleRecordingArg.isEnable;
					showConnectFail = scheduleRecordingArg.showConnectFail;
				}				
			}else {
				showConnectFail = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground, which makes dismissing the dialog and
			// rebuilding the list here possible.
			loadingDialog.dismiss();
			if(showConnectFail){
				connectFail();
			}else {
				// A GET never shows the success dialog. Only the three set requests show it, and
				// only when they reported no failure.
				if(type == WorkerType.SET_OSD
					|| type == WorkerType.SET_MotionDetection
					|| type == WorkerType.SET_ScheduleRecording){
					new DialogManagement(OptionSetting.this,
						getString(R.string.option),
						getString(R.string.success),
						getString(R.string.ok),
						null).showDialog();
				}
			}
			// Redraws after success and failure alike, so each switch shows whatever its field
			// holds after the call.
			setSettingList();
		}
		
		private void connectFail(){
			new DialogManagement(OptionSetting.this,
				getString(R.string.option),
				getString(R.string.connectFail),
				getString(R.string.ok),
				null).showDialog();
		}
	}
}
