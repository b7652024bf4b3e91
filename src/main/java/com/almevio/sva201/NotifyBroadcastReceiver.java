/*
 * A broadcast receiver whose onReceive takes no action on any intent.
 */
package com.almevio.sva201;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifyBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	}
}
