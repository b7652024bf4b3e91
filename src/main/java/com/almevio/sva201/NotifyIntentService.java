/*
 * Runs a loop on the IntentService worker thread that broadcasts two heartbeat intents and then
 * sleeps for HardCode.Variable.notifyHeartbeatInterval milliseconds.
 */
package com.almevio.sva201;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.almevio.common.HardCode;

public class NotifyIntentService extends IntentService
{
	public static final String TAG = "NotifyIntentService";

	public NotifyIntentService()
    {
        super("NotifyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	 Log.i(TAG, "onHandleIntent...");
    	 // The loop has no exit, so this call does not return, and intents queued to this service
    	 // after the first are not handled.
    	 while (true)
    	 {
    		 Log.i(TAG, "Heartbeat sent...");
    		 try {
    			 getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        	     getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                 // SystemClock.sleep ignores interruption, and exceptions are only logged, so the
                 // loop continues after a failure.
                 SystemClock.sleep(HardCode.Variable.notifyHeartbeatInterval);
             } catch (Exception e) {
            	 Log.i(TAG, e.getMessage());
             }
    	 }
    }
}
