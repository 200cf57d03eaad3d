/*
 * Keeps network monitoring alive as a started service. On API 26+ onCreate creates a
 * low-importance channel and enters the foreground with notification id 2; onStartCommand then
 * creates and registers one ChkNetConnection on API 21+ and asks to be restarted if killed, and
 * onDestroy unregisters it. Binding is not supported.
 */
package com.belmerel.module.daouvp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class ChkNetService extends Service {

    ChkNetConnection checknetworkConn;

    public ChkNetService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "channer1";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Android", NotificationManager.IMPORTANCE_LOW);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("DaouVP")
                    .setContentText("DaouVP is running")

                    .build();

            // Id 2 keeps this notification apart from the ones CountService posts.
            startForeground(2, notification);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The null check stops repeated start commands from registering a second callback.
            if(checknetworkConn==null) {
                checknetworkConn = new ChkNetConnection(getApplicationContext());
                checknetworkConn.register();
            }
        }
        // START_STICKY lets the system recreate the service after killing it, which re-registers
        // the callback.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(checknetworkConn!=null)
                checknetworkConn.unregister();
        }
    }
}
