package com.jalretor.india

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import utils.AppUtils

/** Tells the station screen when the connection comes back or goes away. */
class NetworkChangeReceiver(private val activity: RadioStationActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (AppUtils.isNetworkAvailable(context)) {
            activity.resumePlaybackIfOnline()
        } else {
            activity.updateConnectionState()
        }
    }
}
