/*
 * Receives broadcasts and hands each one, with its context and intent unchanged, to a new Google
 * Analytics CampaignTrackingReceiver for campaign tracking.
 */
package ru.edu.velmetia.mtimobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class MtiInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
        receiver.onReceive(context, intent);
    }
}
