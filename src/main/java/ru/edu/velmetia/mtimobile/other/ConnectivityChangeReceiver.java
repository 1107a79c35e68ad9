/*
 * Reacts to any broadcast it receives by queueing a sync job on SyncService with the
 * start_mti_app_sync action, but only while the device reports an active, connected network.
 */
package ru.edu.velmetia.mtimobile.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.edu.velmetia.mtimobile.SyncService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Functions.isOnline(context)) {
			Intent serviceIntent = new Intent(context, SyncService.class);
			serviceIntent.setAction("start_mti_app_sync");
	        SyncService.enqueueWork(context, serviceIntent);
		}
	}
}
