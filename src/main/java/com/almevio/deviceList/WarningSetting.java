/*
 * Lets the user switch a camera's warning rule on or off. onCreate finds the device and its P2P
 * data from indices in the launching intent and sets up the radio buttons and the Apply button.
 * Each onResume starts a GET worker and each Apply click starts a SET_RULE worker. A worker
 * reaches the camera over HTTP at its local IP and web port through a cgi object created on first
 * use and kept for later workers. It stores the outcome in ruleEnable and showConnectFail, then
 * either updates the radios or shows a connection-failure dialog.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.almevio.common.OnOneOffClickListener;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;

public class WarningSetting extends Activity {
	RadioButton radioRule, radioOff;
	Button buttonApply;

	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	
	/**
	 * Written by workers on their background thread and read on the UI thread in setRadioValue;
	 * stays false until the first GET returns.
	 */
	boolean ruleEnable = false;
	
	public enum WorkerType {
	    GET, SET_RULE
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_setting);
		
		getDevice();
		setUi();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	private void setUi() {
		radioRule = (RadioButton) findViewById(R.id.radioRule);
		radioRule.setText(getString(R.string.rule));
		
		radioOff = (RadioButton) findViewById(R.id.radioOff);
		radioOff.setText(getString(R.string.off));
		
		buttonApply = (Button) findViewById(R.id.buttonApply);
		buttonApply.setText(getString(R.string.apply));
		buttonApply.setOnClickListener(applyOnClickListener);
	}
	
	private void setRadioValue(){
		// Exactly one of the two radios ends up checked, mirroring ruleEnable.
		radioRule.setChecked(ruleEnable);
		radioOff.setChecked(!ruleEnable);
	}
	
	private OnOneOffClickListener applyOnClickListener = new OnOneOffClickListener(1000){
		@Override
		public void onOneClick(View v) {
			new WarningSettingWorker(WorkerType.SET_RULE).execute();
			reset();
		}
	};
	
	private void queryInfo() {
        new WarningSettingWorker(WorkerType.GET).execute();
    }
	
	@Override
    protected void onResume()
    {
        super.onResume();
        // The query runs on every resume, not only in onCreate, so returning to the screen reloads
        // the camera's current rule.
        queryInfo();
    }
	
	// get device parameter from bundle
    OptionSettingInterface.Cgi cgi = null;
    private void getDevice()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // Bundle.getInt gives 0 for a missing key, so the -1 check below only rejects indices
            // the caller set to -1.
            int deviceIndex = bundle.getInt("deviceIndex");
            int p2pIndex = bundle.getInt("p2pIndex");

            if (deviceIndex != -1 && p2pIndex != -1)
            {
                device = DeviceListStructure.deviceList.get(deviceIndex);
                p2pData = P2pManager.p2pDataList.get(p2pIndex);
            }
        }
        else
        {
            // Without extras both stay null, and every worker then reports a connection failure
            // without calling the camera.
            device = null;
            p2pData = null;
        }
    }
    
    class WarningSettingWorker extends AsyncTask<Void, Void, Void>{
		ProgressDialog loadingDialog;

		WorkerType type;
		String urlHead;
		/**
		 * Set when there is no device or address, or copied from the cgi call's result;
		 * onPostExecute uses it to choose the failure dialog.
		 */
		boolean showConnectFail = false;

		public WarningSettingWorker(WorkerType type) {
	    	this.type = type;
		}
		
		@Override
		protected void onPreExecute() {
	        loadingDialog = new ProgressDialog(WarningSetting.this, R.style.Oem_dialog);
	        loadingDialog.setTitle(getString(R.string.loading));
	        loadingDialog.setMessage(getString(R.string.wait));
	        loadingDialog.setIndeterminate(true);
	        loadingDialog.setCancelable(false);
	        loadingDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(device == null || p2pData == null || p2pData.cameraLocalIp == null){
				showConnectFail = true;
			}else {
				urlHead = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/";
				// Built from the first worker's URL; later workers reuse this object and the URL
				// it was created with.
				if (cgi == null) {
				    cgi = OptionSettingInterface.create(urlHead, device);
				}
				
				if(type == WorkerType.GET){
					getRule();
				}else if(type == WorkerType.SET_RULE){
					setRule();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			
			if(showConnectFail){
				connectFail();
			}else {
				if(type == WorkerType.SET_RULE){
					new DialogManagement(WarningSetting.this, getString(R.string.warningSetting), getString(R.string.success), getString(R.string.ok), null).showDialog();
				}
				
				// Also runs after SET_RULE, so the radios show the value the camera reported back
				// rather than the one clicked.
				setRadioValue();
			}
		}
		
		private void getRule() {
			// The current value goes in as the starting value, and the call reports back through
			// this same object's isEnable and showConnectFail fields.
			OptionSettingInterface.EnableArg arg = new OptionSettingInterface.EnableArg(ruleEnable);
			cgi.getWarningSetting(arg);
			
			showConnectFail = arg.showConnectFail;
			ruleEnable = arg.isEnable;
		}
		
		private void setRule() {
			// The choice sent is whatever the radio shows when the worker runs.
			ruleEnable = radioRule.isChecked();
			OptionSettingInterface.EnableArg arg = new OptionSettingInterface.EnableArg(ruleEnable);
			cgi.setWarningSetting(arg);
			
			showConnectFail = arg.showConnectFail;
			ruleEnable = arg.isEnable;
		}
		
		private void connectFail(){
			new DialogManagement(WarningSetting.this, getString(R.string.system), getString(R.string.connectFail), getString(R.string.ok), null).showDialog();
		}
	}  
}
