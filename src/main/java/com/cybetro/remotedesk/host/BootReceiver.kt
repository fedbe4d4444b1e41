package com.cybetro.remotedesk.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** After a reboot, brings unattended access back (ReachabilityService checks the switch itself). */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) ReachabilityService.start(context)
    }
}
