/*
 * Lets the user pick a stream quality for one device, named by the "uid" intent extra, and saves
 * the choice. The values are 1 for high, 2 for medium and 3 for low. onCreate makes the three
 * CheckedTextViews act as one choice through setQualityValue, loads the device's current
 * rtspQuality from DeviceListStructure.deviceList, and then turns off options whose RTSP URL is
 * null or empty. On apply the checked option is read back, written into the in-memory device
 * entry, merged into a JSON array kept in SharedPreferences, and then the activity finishes. The
 * quality field is the shared state every step reads and writes.
 */
package com.almevio.deviceList;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.almevio.common.OnOneOffClickListener;
import com.almevio.sva201.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualitySetting extends ListActivity
{       
        CheckedTextView checkedTextViewHigh;
        CheckedTextView checkedTextViewMedium;
        CheckedTextView checkedTextViewLow;
        Button apply;
        /**
         * Holds 1 for high, 2 for medium and 3 for low, and 0 only after apply finds nothing
         * checked. It starts at 3, so a device that is not found in the list shows low.
         */
        int quality = 3;
        SharedPreferences pref;
        String deviceData;
        String deviceUid;
        
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quality_setting);
		
                // Each of the three listeners sets quality and calls setQualityValue, so tapping
                // one option unchecks the other two.
                checkedTextViewHigh = (CheckedTextView) findViewById(R.id.checkedTextViewHigh);
                checkedTextViewHigh.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v)
                        {
                              quality = 1;
                              setQualityValue();
                        }
                });
                
                checkedTextViewMedium = (CheckedTextView) findViewById(R.id.checkedTextViewMedium);
                checkedTextViewMedium.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v)
                        {
                              quality = 2;
                              setQualityValue();
                        }
                });
                
                checkedTextViewLow = (CheckedTextView) findViewById(R.id.checkedTextViewLow);
                checkedTextViewLow.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v)
                        {
                                quality = 3;
                                setQualityValue();
                        }
                });
		
                apply = (Button) findViewById(R.id.buttonApply);
                apply.setOnClickListener(applyOnClickListener);
                
                // Order matters here. getQuality fills deviceUid through getUid before
                // disableQuality needs it. disableQuality runs after setOnClickListener because
                // that call makes a view clickable again, which would undo setClickable(false). It
                // also runs after setQualityValue, so an option it disables is unchecked even if
                // it was the saved choice.
                getQuality();
                setQualityValue();
                disableQuality();   
	}         
        
        
         private OnOneOffClickListener applyOnClickListener = new OnOneOffClickListener(1000) {                        
                 @Override
                 public void onOneClick(View v)
                 {
                         // Quality is taken from the checkbox state, not from the field, with high
                         // winning over medium and medium over low. Example: saved quality 2 with
                         // an empty rtspUrlMedium leaves nothing checked, so quality becomes 0 and
                         // nothing is saved before the activity closes.
                         if(checkedTextViewHigh.isChecked())
                                 quality = 1;
                         else if(checkedTextViewMedium.isChecked())
                                 quality = 2;
                        else if(checkedTextViewLow.isChecked())
                                 quality = 3;
                         else
                                 quality = 0;
                                                         
                         
                         if(quality > 0)
                         {
                                updateDeviceList();   
                                writeQualityData();            
                         }
                        reset();
                        QualitySetting.this.finish();		            
		 }
        };
        
        /**
         * A missing extras Bundle leaves deviceUid null, which makes every uid comparison below
         * false, so no device entry or stored record is matched.
         */
        private void getUid()
	{
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
                        deviceUid = bundle.getString("uid");
        	}
        	else
        	{                        
                        deviceUid = null;
                }
        }
        
        private void getQuality()
        {
                getUid();                
                // The loop does not stop at a match, so if several entries share the uid the last
                // one's rtspQuality is used. With no match, quality keeps its current value.
                for(int i = 0; i < DeviceListStructure.deviceList.size(); i++)                
                {       
                        if( (deviceUid != null) && deviceUid.equals(DeviceListStructure.deviceList.get(i).deviceUid) )
                        {                                                      
                                quality = DeviceListStructure.deviceList.get(i).rtspQuality;   
                        }
                }    
        }
        
        private void setQualityValue()
        {                
                // Any value other than 1 or 2, including 0, checks the low option.
                if(quality == 1)
                {
                        checkedTextViewHigh.setChecked(true);
                        checkedTextViewMedium.setChecked(false);
                        checkedTextViewLow.setChecked(false);
                }
                else if(quality == 2)
                {
                        checkedTextViewHigh.setChecked(false);
                        checkedTextViewMedium.setChecked(true);
                        checkedTextViewLow.setChecked(false);
                }
                else
                {
                        checkedTextViewHigh.setChecked(false);
                        checkedTextViewMedium.setChecked(false);
                        checkedTextViewLow.setChecked(true);
                }       
         }
         
         // Greys out the quality options the device has no stream URL for
         private void disableQuality()
         {
                // Nothing is changed when deviceUid is null or no entry matches. For a matching
                // entry, an option becomes grey, unclickable and unchecked when its URL is null or
                // the empty string. Example: rtspUrlHigh "" with rtspUrlLow set affects only the
                // high option.
                for(int i = 0; i < DeviceListStructure.deviceList.size(); i++)                
                {       
                        if ( (deviceUid != null) && deviceUid.equals(DeviceListStructure.deviceList.get(i).deviceUid) )
                        {                                 
                                if (DeviceListStructure.deviceList.get(i).rtspUrlHigh == null ||
                                        DeviceListStructure.deviceList.get(i).rtspUrlHigh.equals("") )
                                {                                                
                                        checkedTextViewHigh.setClickable(false);
                                        checkedTextViewHigh.setTextColor(Color.GRAY);
                                        checkedTextViewHigh.setChecked(false);
                                }
                                
                                if (DeviceListStructure.deviceList.get(i).rtspUrlMedium == null ||
                                        DeviceListStructure.deviceList.get(i).rtspUrlMedium.equals("") )
                                {                                                
                                        checkedTextViewMedium.setClickable(false);
                                        checkedTextViewMedium.setTextColor(Color.GRAY);
                                        checkedTextViewMedium.setChecked(false);
                                }                                      
                                
                                if (DeviceListStructure.deviceList.get(i).rtspUrlLow == null ||
                                        DeviceListStructure.deviceList.get(i).rtspUrlLow.equals("") )
                                {                                                
                                        checkedTextViewLow.setClickable(false);
                                        checkedTextViewLow.setTextColor(Color.GRAY);
                                        checkedTextViewLow.setChecked(false);
                                }
                                
                        }
                }                           
         }

        /**
         * Only the first entry with the matching uid is updated, and the change stays in memory in
         * DeviceListStructure.deviceList; writeQualityData stores it separately.
         */
        private void updateDeviceList()
        {  
                for(int i = 0; i < DeviceListStructure.deviceList.size(); i++)
                {  
                        if ( (deviceUid != null) && deviceUid.equals(DeviceListStructure.deviceList.get(i).deviceUid) )
                        {                                 
                                DeviceListStructure.deviceList.get(i).rtspQuality = quality; 
                                break;
                        }                             
                }                               
        }
        
        /**
         * Stored data is a JSON array of objects with "uid" and "quality", kept under "deviceData"
         * in the private "MyPrefsFile" preferences. An empty or missing value starts a new
         * one-element array. Otherwise the array is parsed, the first object whose uid matches
         * gets its quality replaced, and an unmatched uid is appended. Example: stored
         * [{"uid":"A","quality":2}] with uid "B" and quality 1 becomes
         * [{"uid":"A","quality":2},{"uid":"B","quality":1}].
         */
        private void writeQualityData()
        {                
                pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                deviceData = pref.getString("deviceData", "");
                
                if(deviceData.equals(""))
                {
                        JSONArray deviceList = new JSONArray();
                        JSONObject device = new JSONObject();		                    
                        
                        try
                        {
                                device.put("uid", deviceUid);
                                device.put("quality", quality);  
                                                                                
                                deviceList.put(device);                                
                                writeData(deviceList.toString());
                        } 
                        catch (JSONException e)
                        {
                                // On a JSONException the stack trace is printed and nothing is
                                // written, so the preferences keep their old value while the
                                // in-memory entry already holds the new quality.
                                e.printStackTrace();                                     
                        }   
                        
                }
                else
                {
                        try
	                {           
	                        // Parsing fails on a stored value that is not a JSON array, and
	                        // getString("uid") fails on an entry without a uid. Either case jumps
	                        // to the catch below and skips the write entirely.
	                        JSONArray deviceList = new JSONArray(deviceData); 
	                        JSONObject device = null;
	                        JSONObject tempDevice;
	                        int index = -1;	                        
		                                
		                for(int i = 0;i < deviceList.length() ;i++)
		                {
	    	                        tempDevice = deviceList.getJSONObject(i);     
	    	                        String tempUid = tempDevice.getString("uid");
	    	                    
	                                if( (deviceUid != null) && deviceUid.equals(tempUid) )
	    	                        {
	    	                                device = tempDevice;
	    	                                index = i;
	    	                                break;
	                                }
    	                        }
    	                        
    	                        if(device != null)
		                {    	                        	
    	                                // JSONObject.put and JSONArray.put return the same object,
    	                                // so these reassignments keep the existing references and
    	                                // the update lands in the parsed array itself.
    	                                device = device.put("quality", quality);  	                        
	                                deviceList = deviceList.put(index, device);	                               
	                        }
	                        else
	                        {  
    	                                JSONObject newDevice = new JSONObject();		                    
    		                         
    		                        newDevice.put("uid", deviceUid);
    		                        newDevice.put("quality", quality);    		                        
    		                        deviceList.put(newDevice);	                        
        	               }		               		             	                        
	                        writeData(deviceList.toString());                        	                               
	                        
	                } 
	                catch (JSONException e)             
                        {                    
                                e.printStackTrace();           
                        }
                }  
                                      
        }
        
        /**
         * Replaces the whole "deviceData" string. commit writes synchronously on the calling
         * thread, here the UI thread, and its boolean result is not checked.
         */
        private void writeData(String data)
        {
                SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                pref.edit().putString("deviceData", data).commit();
        }
  
}
