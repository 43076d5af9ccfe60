/*
 * Carries a reset-group-avatar-cache signal inside the app through LocalBroadcastManager. A
 * receiver registers with a filter on the private action string, the sender posts an Intent with
 * the group id in the extra "gid", and the same receiver instance is later passed to unregister.
 * Register and unregister ignore a null receiver and log any exception, while send lets exceptions
 * propagate.
 */
package com.sytanor.zeroyeareducation.rainbowchat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastToolKits
{
	private static final String TAG = BroadcastToolKits.class.getSimpleName();
	
	private static final String BROADCAST_ACTION_RESETGROUPAVATARCACHE = "__bc_action_resetgroupavatarcache__";
	
	public static void resetGroupAvatarCache_REGISTER(Context context, BroadcastReceiver bcr)
	{
		if(bcr != null)
    	{
			try
			{
				IntentFilter filter = new IntentFilter();
		        filter.addAction(BROADCAST_ACTION_RESETGROUPAVATARCACHE);
		        LocalBroadcastManager.getInstance(context).registerReceiver(bcr, filter);
			}
			catch(Exception e)
			{
				Log.w(TAG, e);
			}
    	}
	}
	
	public static void resetGroupAvatarCache_UNREGISTER(Context context, BroadcastReceiver bcr)
	{
		if(bcr != null)
		{
			try
			{
				LocalBroadcastManager.getInstance(context).unregisterReceiver(bcr);
			}
			catch(Exception e)
			{
				Log.w(TAG, e);
			}
		}
	}
	
	public static void resetGroupAvatarCache_SEND(Context context, String gid)
	{
		Intent intent = new Intent(BROADCAST_ACTION_RESETGROUPAVATARCACHE);
		// Receivers read the group id back from the extra "gid".
		intent.putExtra("gid", gid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
