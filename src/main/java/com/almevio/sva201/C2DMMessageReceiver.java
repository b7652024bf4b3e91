/*
 * Receives push intents and turns them into status-bar notifications. For a RECEIVE intent
 * carrying a cmd extra, onReceive copies the extras into a NotificationInfo, and
 * createNotification chooses the text and the activity to open from the command code. A
 * REGISTRATION intent with a registration id is forwarded to the server on a new thread together
 * with the device's Android ID. Notification ids come from regIdMap, one per device MAC, so later
 * events from the same device reuse its id.
 */
package com.almevio.sva201;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.almevio.common.LogManager;
import com.almevio.notification.NotificationProcess;
import com.almevio.notification.NotificationRegister;
import com.almevio.setting.InfoSystem;
import com.almevio.versionManagement.VersionFunction;

import java.util.HashMap;

public class C2DMMessageReceiver extends BroadcastReceiver 
{      
	//command type in notify message +
	//The device event
	public static final String deviceEvent = "DVEV";
	
	//Door phone event
	public static final String doorPhoneEvent = "DOOR";
	
	//update new information
	public static final String infoSystemUpdate = "INUP";
	
	//firmware update ready
	public static final String fwUpdate = "FWUP";
	
	//firmware update fail
	public static final String fwError = "FWER";
	
	//firmware update finish
	public static final String fwFinish = "FWFN";
	
	//Simple message
	public static final String simpleMessage = "SMSG";
	//command type in notify message -
	
	class NotificationInfo
	{		
		String deviceName;
		String deviceUid;
		String deviceMac;
		String user;
		String openid;
		String cmd;
		String msg;

		/**
		 * Holds the extras of one push message; any field may be null when the sender omitted that
		 * extra.
		 */
		public NotificationInfo(String deviceName, String deviceUid, String deviceMac, String user, String openid, String cmd, String msg)
		{
			this.deviceName = deviceName;
			this.deviceUid = deviceUid;
			this.deviceMac = deviceMac;
			this.user = user;
			this.openid = openid;
			this.cmd = cmd;
			this.msg = msg;
		}
	}	
	/**
	 * Maps a device MAC to its notification id; ids are handed out as 0, 1, 2 in order of first
	 * appearance and are never removed while this instance lives.
	 */
	HashMap<String, Integer> regIdMap = new HashMap<String, Integer>();
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {        
        String action = intent.getAction();
        Log.w("C2DM", "Message Receiver called");
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) 
        {
            Log.w("C2DM", "Received message");
            
			String cmd = intent.getStringExtra("cmd");
			// Messages without a cmd extra produce no notification.
			if(cmd != null)
			{
		
				String deviceName = intent.getStringExtra("devicename");
				String deviceUid = intent.getStringExtra("deviceuid");	
				String deviceMac = intent.getStringExtra("devicemac");
				String user = intent.getStringExtra("user");
				String openid = intent.getStringExtra("openid");	
				String msg = intent.getStringExtra("msg");
				
				LogManager.addLog("C2DMMessageReceiver, name: " + deviceName);
				LogManager.addLog("C2DMMessageReceiver, uid: " + deviceUid);
				LogManager.addLog("C2DMMessageReceiver, user: " + user);
				LogManager.addLog("C2DMMessageReceiver, openid: " + openid);
				LogManager.addLog("C2DMMessageReceiver, cmd: " + cmd);
				LogManager.addLog("C2DMMessageReceiver, msg: " + msg);

				NotificationInfo info= new NotificationInfo(deviceName, deviceUid, deviceMac, user, openid, cmd, msg);
				createNotification(context, info);
			}
        } 
        else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action) && intent.getStringExtra("registration_id") != null)
        {
        	// onReceive runs on the main thread, so the network call that sends the registration
        	// id goes to a separate thread.
        	final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        	final String registrationId = intent.getStringExtra("registration_id");
        	new Thread() { public void run() { NotificationRegister.sendRegistrationIdToServer(deviceId, registrationId, "gcm"); } }.start();
        }
    }
    
    /**
     * Device, door-phone and info-update commands get a prefixed message and open
     * NotificationProcess with the sender details in a Bundle. Firmware update, firmware error and
     * simple messages show the raw text with an empty intent. A finished firmware update also
     * starts a version check when a user is logged in. Unknown commands still produce a
     * notification with an empty intent.
     */
    public void createNotification(Context context, NotificationInfo info)
    {
        // The id is chosen before the command is inspected, so all notifications from one MAC
        // share an id whatever their command.
        int id = this.getNotificationId(info.deviceMac);
				       
        // This pending intent will open after notification click
        Intent notificationIntent;
        String msg = info.msg;
        
        if(info.cmd.equals(deviceEvent) || info.cmd.equals(doorPhoneEvent) || info.cmd.equals(infoSystemUpdate))
        {
        	// For INUP the server text is replaced by the local new-firmware string; eventFrom is
        	// then prepended and any %DEVICE_NAME in the combined text is filled, so a prefix such
        	// as "Event from %DEVICE_NAME" with name Door1 reads "Event from Door1. ...".
        	if(info.cmd.equals(infoSystemUpdate)) msg = context.getString(R.string.newFirmware);
        	msg = context.getString(R.string.eventFrom) + ". " + msg;
        	msg = msg.replace("%DEVICE_NAME", info.deviceName);
		        	
        	// open notification process for the further process
        	notificationIntent = new Intent(context, NotificationProcess.class);
        	Bundle b = new Bundle();
    		b.putString("cmd", info.cmd); 
    		b.putString("deviceName", info.deviceName); 
    		b.putString("deviceUid", info.deviceUid); 
    		b.putString("deviceMac", info.deviceMac); 
    		b.putString("user", info.user); 
    		b.putString("openid", info.openid); 
    		notificationIntent.putExtras(b); 
        }
        else
        {
        	if(info.cmd.equals(fwUpdate) || info.cmd.equals(fwError) || info.cmd.equals(simpleMessage))
        	{
        		
        		notificationIntent = new Intent();
        	}
        	else
        	{
        		if(info.cmd.equals(fwFinish))
        		{
        			// A null static userName is taken as no login, and no version check runs.
        			if(SVA200Activity.userName == null)
        			{
        				LogManager.addLog("C2DMMessageReceiver, the user does not login, cmd = " + info.cmd);
        				notificationIntent = new Intent();
        			}
        			else
        			{
	        			// check the firmware version after the firmware update has finished
	        			InfoSystem.CheckUpdateResult update = new InfoSystem.CheckUpdateResult(context, info.deviceMac);
	        			// The version check for this MAC is started as a separate worker; the
	        			// notification itself still carries an empty intent.
	        			update.start();
	
	        			notificationIntent = new Intent();
        			}
        		}
        		else
        			notificationIntent = new Intent(); //unknown cmd, do nothing
        	}
        }       
        
        // Wraps the chosen intent so tapping the notification launches it; the empty intents used
        // for the other commands name no target.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		String title = context.getString(R.string.notice);
		
		VersionFunction vf = new VersionFunction();
		// VersionFunction builds and posts the notification with the chosen title, text, tap
		// action and per-device id.
		vf.createNotification(context, title, msg, intent, id);
    }   

	private int getNotificationId(String deviceMac)
	{
		// Synchronized on the map so concurrent callers on this instance cannot hand one new id to
		// two MACs.
		synchronized (regIdMap)
		{
			int id = 0;
			if(regIdMap.containsKey(deviceMac))
			{
				id = regIdMap.get(deviceMac);
			}
			else
			{
				// Using size() as the next id yields distinct ids because entries are never
				// removed; a null MAC is stored as a key like any other.
				id = regIdMap.size();
				regIdMap.put(deviceMac, id);
			}
			return id;
		}
	}
}
