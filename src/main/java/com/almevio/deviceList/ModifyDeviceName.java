/*
 * Activity for renaming one device, picked by index from DeviceListStructure.deviceList. The apply
 * button checks the text and, if it passes, starts an AsyncTask. The task sends a modify_device
 * request to SVA200Activity.satAddr, and on a non-null reply it updates the name in memory and
 * broadcasts an update action. Progress and outcome are shown in dialogs, and the activity stays
 * open after applying.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.almevio.common.HttpQuery;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;
import com.almevio.sva201.SVA200Activity;

public class ModifyDeviceName extends Activity {
	EditText editTextDeviceName;
	Button buttonApply;
	/**
	 * onCreate reads deviceName from this, so the caller must pass a valid deviceIndex.
	 */
	DeviceStructure device = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_device_name);
		
		getDevice();

		editTextDeviceName = (EditText) findViewById(R.id.editTextDeviceName);
		editTextDeviceName.setText(device.deviceName);
		
		buttonApply = (Button) findViewById(R.id.buttonApply);
		buttonApply.setText(getString(R.string.apply));
		buttonApply.setOnClickListener(applyOnClickListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * reset() re-arms the one-off listener after each handled click, so the button can be used
	 * again.
	 */
	private OnOneOffClickListener applyOnClickListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View v) {
			if (setDeviceName(editTextDeviceName.getText().toString())) {
				ModifyDeviceName.this.finish();
			}
			reset();
	    }
	};
	
	private void getDevice() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing key reads as 0, the first entry, while -1 leaves device null.
			int deviceIndex = bundle.getInt("deviceIndex");
			if (deviceIndex != -1) {
				device = DeviceListStructure.deviceList.get(deviceIndex);
			}
		} else {
			device = null;
		}
	}
	
	/**
	 * Empty, too long or unchanged names each get a dialog; any other name starts the worker. It
	 * returns false on every path, so the click handler does not finish the activity.
	 */
	private boolean setDeviceName(String newDeviceName) {
		if (newDeviceName == null || newDeviceName.isEmpty()) {
					new DialogManagement(this, getString(R.string.cameraName), getString(R.string.invalidDeviceName), getString(R.string.ok), null).showDialog();
		} else {
			if (!checkDeviceNameLength(newDeviceName)) {
	        	new DialogManagement(this, getString(R.string.cameraName), getString(R.string.deviceNameTooLong), getString(R.string.ok), null).showDialog();
			} else if (newDeviceName.equals(device.deviceName)) {
        	new DialogManagement(this, getString(R.string.cameraName), getString(R.string.nameDuplicate), getString(R.string.ok), null).showDialog();
			} else {
				new ModifyDeviceNameWorker(newDeviceName).execute();
			}
		}

		return false;
	}
	
	private boolean checkDeviceNameLength(String newDeviceName) {
		// Counts bytes in the default charset, so multi-byte characters use up the limit faster:
		// eleven three-byte characters make 33 bytes and fail.
		if (newDeviceName.getBytes().length <= 32) {
			return true;
		} else {
			return false;
		}
	}

	class ModifyDeviceNameWorker extends AsyncTask<Void, Void, Void> {
        ProgressDialog loadingDialog;
	    String urlHead;
	    /**
	     * Set on the background thread and read in onPostExecute on the UI thread.
	     */
	    boolean showConnectFail = false;
	    String newDeviceName;
	    
	    public ModifyDeviceNameWorker(String newDeviceName) {
	    	this.newDeviceName = newDeviceName;
	    }

	    @Override
        protected void onPreExecute() {
			loadingDialog = new ProgressDialog(ModifyDeviceName.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			// Cannot be dismissed, so the user waits for the request to finish.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
        }

        @Override
		protected Void doInBackground(Void... params) {
        	urlHead = "http://" + SVA200Activity.satAddr;
        	
        	setDeviceName();
        	
        	return null;
	    }

	    @Override
        protected void onPostExecute(Void result) {
	        loadingDialog.dismiss();

	        // Any non-null reply counts as success; its content is not checked.
	        if (showConnectFail) {
	        	connectFail();
	        } else {
	        	new DialogManagement(ModifyDeviceName.this, getString(R.string.cameraName), getString(R.string.success), getString(R.string.ok), null).showDialog();
	        }
	    }
	    
	    private void setDeviceName() {
	    	String url;
			String ret;
			
			if (SVA200Activity.httpsEnable) {
				// The HTTPS form sends the password as pwd, while the HTTP form sends key (Unix
				// seconds) and hash = md5(user + key + pwd) in its place.
				url = urlHead.replace("http", "https") + "/backstage_device.php?command=modify_device&uid=" + device.deviceUid + "&name=" + Uri.encode(newDeviceName) + "&user=" + Uri.encode(SVA200Activity.getUserName()) + "&pwd=" + Uri.encode(SVA200Activity.getPassword());
			} else {
				Long tsLong = System.currentTimeMillis()/1000;
				String ts = tsLong.toString();
				String hash = SVA200Activity.md5(SVA200Activity.userName + ts + SVA200Activity.pwd);
				url = urlHead + "/backstage_device.php?command=modify_device&uid=" + device.deviceUid + "&name=" + Uri.encode(newDeviceName) + "&user=" + Uri.encode(SVA200Activity.userName) + "&key=" + ts + "&hash=" + hash;
			}

			// The device's default credentials are passed along too; null means the request
			// failed.
			ret = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);

        	if (ret == null) {
				showConnectFail = true;
	        } else {
	        	// The shared DeviceStructure is changed on the background thread, before the
	        	// broadcast goes out.
	        	device.deviceName = newDeviceName;
	        	updateDeviceList();
	        }
	    }
	    
	    private void connectFail() {
   			new DialogManagement(ModifyDeviceName.this, getString(R.string.cameraName), getString(R.string.connectFail), getString(R.string.ok), null).showDialog();
	    }
	    
	    private void updateDeviceList() {
	    	Intent intent = new Intent();
			// Receivers registered for this action are told to refresh the device list.
			intent.setAction("com.syvavio.deviceList.updateDeviceReceiver.BROADCAST_ACTION");
			sendBroadcast(intent);
	    }
	}
}
