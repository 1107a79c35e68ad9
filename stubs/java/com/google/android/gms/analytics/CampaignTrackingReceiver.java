/*
 * Stand-in for Google Analytics' install-referrer receiver (play-services-analytics is not served):
 * it takes the broadcast and records nothing.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    /**
     * The referrer extra is ignored; the real receiver stores it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
