/*
 * Foreground service that keeps echoing running: it posts a low-importance notification that
 * reopens MainActivity, moves into the foreground, and then switches echo on in the native engine.
 * It never turns echo off itself; MainActivity calls EchoEngine.setEchoOn(false) and then
 * stopService.
 */
package org.zalriren.sipua;

import compat.ForegroundCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class AudioEchoService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // PendingIntents need an explicit mutability flag from API 31 (S); on older levels 0 keeps
        // the default.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        NotificationChannel channel;
        NotificationManager manager;
        channel = new NotificationChannel("audio_echo_channel", "Audio Echo Service Channel", NotificationManager.IMPORTANCE_LOW);
        manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_echo_channel");
        builder.setContentTitle("Audio Echoing");
        builder.setContentText("Echoing in progress...");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClass(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flag));
        builder.setSmallIcon(android.R.drawable.stat_sys_headset);
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundCompat.startEchoForeground(this, notification);
        } else {
            startForeground(123, notification);
        }
        EchoEngine.setEchoOn(true);

        // The intent is never read, so a sticky restart with a null intent just switches echo on
        // again.
        return START_STICKY;
    }
}
