/*
 * Handles only the boot-completed broadcast, by opening BootActivity in a new task; any other
 * action is ignored.
 */
package com.privebex.mydns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled by MainActivity while "start on boot" is checked. Opens BootActivity, which starts the
 * VPN service after asking for consent when needed.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The receiver's context is not an activity, so the platform refuses to start one
            // without FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(new Intent(context, BootActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
