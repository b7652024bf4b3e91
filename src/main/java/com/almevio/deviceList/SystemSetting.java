/*
 * Shows a two-row settings list for one camera, a reboot row and a flip switch, and carries out
 * each action in a SystemSettingWorker AsyncTask. Every onResume runs a GET worker that reads the
 * flip state and only then builds the list, so the list stays unbuilt if that query fails. The
 * worker finds the device and P2P entry from intent indices, builds the Cgi object once and keeps
 * it in the activity, and reports failure or success in a dialog. isFlip is the shared flip state:
 * clickFlip toggles it, the worker sends it, and the Cgi call undoes it on failure.
 */
package com.almevio.deviceList;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.almevio.deviceList.OptionSetting.ItemType;
import com.almevio.deviceList.OptionSettingInterface.Cgi;
import com.almevio.deviceList.OptionSettingInterface.EnableArg;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.sva201.DialogManagement;
import com.almevio.sva201.R;

import java.util.ArrayList;
import java.util.List;

public class SystemSetting extends ListActivity
{	
	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	
	public enum WorkerType {GET, SET_REBOOT, SET_FLIP}; 
	
    boolean isFlip = false; 
    
    String listTitle = "listTitle";
    String listContent = "listContent";
    
    /**
     * Shared by every worker; only the first run that finds a device creates it, and later runs
     * reuse it even if urlHead has changed since.
     */
    Cgi cgi = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		
 	}
	
	@Override
  	public void onConfigurationChanged(Configuration newConfig)
  	{
        super.onConfigurationChanged(newConfig);  
    }
	
	private void queryInfo()
	{
		new SystemSettingWorker(WorkerType.GET).execute();
	}	
	
	@Override
	protected void onResume()
	{		
		super.onResume();	
		queryInfo();		
	}
	
	private void setList()
	{
		List<SystemListItem> list = new ArrayList<SystemListItem>();
		
		// Row order matters, because onListItemClick treats position 0 as the reboot row.
		list.add(new SystemListItem(getString(R.string.rebootCamera), ItemType.IMAGE));
		
		SystemListItem temp = new SystemListItem(getString(R.string.flipCamera), ItemType.SWITCH);
    	temp.setSwitchValue(isFlip);
    	list.add(temp);
		
		ListView listView = (ListView) findViewById(android.R.id.list);
        SystemSettingAdapter adapter = new SystemSettingAdapter(SystemSetting.this, list);
        listView.setAdapter(adapter);
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
	{ 
		super.onListItemClick(l, v, position, id);		
    	
    	// Only position 0 reacts; taps on any other row do nothing here.
    	if(position == 0)
    	{    		
     		AlertDialog.Builder alertDialog = new AlertDialog.Builder(SystemSetting.this, R.style.Oem_dialog);         
	        alertDialog.setTitle(getString(R.string.system));                       
	        alertDialog.setMessage(getString(R.string.rebootCamera));
	            
	        // The dialog cannot be dismissed with back. Reboot is sent only from the OK button,
	        // and Cancel does nothing.
	        alertDialog.setCancelable(false);
	        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
	        {       
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            { 
	            	new SystemSettingWorker(WorkerType.SET_REBOOT).execute();
	            }
	        });
            
	        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
	        {       
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {           
	            	
	            }
	        });
	        
	        alertDialog.create().show();
    	}
					                             
	}
	
	class SystemSettingWorker extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog loadingDialog;  
		String urlHead;
		boolean showConnectFail = false;
		WorkerType type;
	    
		public SystemSettingWorker(WorkerType type)
		{
			this.type = type;
		}
	    
	    @Override
	    protected void onPreExecute() 
	    {    
	    	loadingDialog = new ProgressDialog(SystemSetting.this, R.style.Oem_dialog);
	    	loadingDialog.setTitle(getString(R.string.loading));
	    	loadingDialog.setMessage(getString(R.string.wait));
	    	loadingDialog.setIndeterminate(true);
	    	loadingDialog.setCancelable(false);	    	
	    	loadingDialog.show();	        	
	    }

	    @Override
	    protected Void doInBackground(Void... params) 
	    {    		    		
	    	getDevice();  
	    	if(device != null && p2pData != null && p2pData.cameraLocalIp != null)
	    	{		    	
	    		urlHead = "http://" + p2pData.cameraLocalIp  + ":" + p2pData.webLocalPort + "/";   
	    		
	    		if(SystemSetting.this.cgi == null)
	    			SystemSetting.this.cgi = OptionSettingInterface.create(urlHead, device);
	    		
	    		if(type == WorkerType.GET)
	    		{
	    			getFlipStatus();
	    		}	    		
	    		else if(type == WorkerType.SET_REBOOT)
	    		{
	    			reboot();
	    		}
	    		else if(type == WorkerType.SET_FLIP)
	    		{
	    			setFlipStatus();
	    		}
	    	}
	    	else
	    	{
	    		// Nothing was sent, so a flip that clickFlip toggled goes back.
	    		if(type == WorkerType.SET_FLIP)
	    			isFlip = !isFlip;
	    		showConnectFail = true;
	    	}
	    	
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) 
	    {
	    	loadingDialog.dismiss();			
		
	    	// For GET, a failure shows the dialog only and does not call setList, so the list is
	    	// not built or refreshed.
	    	if(showConnectFail)
			{
				connectFail();
				// A failed flip redraws the list, so the switch shows the state isFlip went back to.
				if(type == WorkerType.SET_FLIP)
					setList();
			}
	    	else
	    	{	    		
	    		// A successful reboot or flip also shows a success dialog; GET only rebuilds the
	    		// list.
	    		if(type == WorkerType.SET_REBOOT || type == WorkerType.SET_FLIP)
				{
					new DialogManagement(SystemSetting.this, 
							getString(R.string.system), 
							getString(R.string.success), 
							getString(R.string.ok), 
							null).showDialog();
				}
	    		setList();
	    	}		
	    }

	    private void getDevice()
	    {
	    	// Bundle.getInt returns 0 for a missing key, so absent indices select entry 0. If
	    	// either index is -1, device and p2pData keep whatever they held before, which is null
	    	// on the first run.
	    	Bundle bundle = getIntent().getExtras();
	    	if(bundle != null)
	    	{
	    		int deviceIndex = bundle.getInt("deviceIndex");
	    		int p2pIndex = bundle.getInt("p2pIndex");
	    		
	    		if(deviceIndex != -1 && p2pIndex != -1)
	    		{
	    			device = DeviceListStructure.deviceList.get(deviceIndex);
	    			p2pData = P2pManager.p2pDataList.get(p2pIndex);
	    		}
	    	}
	    	else
	    	{
	    		device = null;	 
	    		p2pData = null;
	    	}
	    }		    
	    
	    private void getFlipStatus()
	    {	    	
	    	// isFlip goes in as the starting value, so if the reply has no Flip line the state
	    	// stays unchanged.
	    	EnableArg arg = new EnableArg(isFlip);
			cgi.getFlipStatus(arg);
			isFlip = arg.isEnable;
			showConnectFail = arg.showConnectFail;
	    }
	    
	    private void setFlipStatus()
	    {	    	
	    	// Example: isFlip is false and clickFlip makes it true. The request fails, so the Cgi
	    	// call inverts arg.isEnable to false, isFlip returns to false, and onPostExecute
	    	// redraws the switch.
	    	EnableArg arg = new EnableArg(isFlip);
			cgi.setFlipStatus(arg);
			isFlip = arg.isEnable;
			showConnectFail = arg.showConnectFail;
	    }
	    
	    private void reboot()
	    {
	    	// The true value plays no part in reboot; only the failure flag comes back.
	    	EnableArg arg = new EnableArg(true);
			cgi.reboot(arg);
			showConnectFail = arg.showConnectFail;
	    }
	    
	    private void connectFail()
	    {	    
	    	new DialogManagement(SystemSetting.this, 
	    			getString(R.string.system), 
	    			getString(R.string.connectFail), 
	    			getString(R.string.ok), 
	    			null).showDialog();		
	    }
	}
    
    public class SystemListItem
    {
    	String name = null;
    	ItemType itemType;
    	/**
    	 * Default icon for every row; nothing in this class changes it.
    	 */
    	int imageSource = R.drawable.transparent;
    	
    	/**
    	 * Only used for SWITCH rows; setList sets it from isFlip.
    	 */
    	boolean switchOn = false;
    		
    	public SystemListItem(String name, ItemType itemType)
    	{
    		this.name = name;
    		this.itemType = itemType;    		
    	}
    	
    	public void setSwitchValue(boolean switchOn)
    	{
    		this.switchOn = switchOn;
    	}
    }	
    
    private void clickFlip()
    {   
    	// Toggled optimistically before the request. It goes back if the camera cannot be
    	// reached or nothing is sent.
    	isFlip = !isFlip;
    	
		new SystemSettingWorker(WorkerType.SET_FLIP).execute();
    }
    
    public void mySwitchClickFunction(String name)
    {    	
    	// Matches the row by its visible label, so the name passed in has to equal the flipCamera
    	// string; any other name is ignored.
    	if(name.equals(getString(R.string.flipCamera)))
    	{
    		clickFlip();
    	}    	    	        	
    }
    
}
