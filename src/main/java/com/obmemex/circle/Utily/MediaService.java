/*
 * A started service that nothing binds to: on Android 10 and later each start command creates a
 * low-importance notification channel and moves the service to the foreground with a notification.
 * On older releases it only returns.
 */
package com.obmemex.circle.Utily;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.obmemex.circle.R;

/**
 * The foreground service that Android 10 and later require while the 3D screens capture the
 * screen through MediaProjection. MainActivity starts it.
 */
public class MediaService extends Service {

    private static final String CHANNEL_ID = "media_projection";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists does not fail, so a repeated start command
            // reuses this ID.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.turnon)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until it
        // is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null refuses any binding.
        return null;
    }
}
