/*
 * Does all its work in one start command: it takes the foreground with a bare notification under
 * id 1337, drops it again with the notification removed, and stops itself.
 */
package com.privebex.mydns;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by BackgroundService when the notification is hidden. Entering and leaving the
 * foreground under the same id 1337 removes that notification while BackgroundService keeps
 * running.
 */
@SuppressWarnings("deprecation")
public class DummyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1337, new Notification.Builder(this).setSmallIcon(android.R.drawable.ic_lock_lock).build());
        stopForeground(true);
        stopSelf();
        // Not sticky, so the system does not start it again once it has stopped.
        return START_NOT_STICKY;
    }

}
