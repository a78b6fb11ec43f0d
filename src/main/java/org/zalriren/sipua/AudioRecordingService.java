/*
 * Foreground service for recording: it posts a low-importance notification that reopens
 * MainActivity, enters the foreground, and then starts the native recorder writing to
 * MainActivity.recordPath. Stopping is done from MainActivity, which calls EchoEngine.stopRecord
 * before stopService.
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

public class AudioRecordingService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        NotificationChannel channel;
        NotificationManager manager;
        channel = new NotificationChannel("audio_recording_channel", "Audio Recording Service Channel", NotificationManager.IMPORTANCE_LOW);
        manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_recording_channel");
        builder.setContentTitle("Audio Recording");
        builder.setContentText("Recording in progress...");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClass(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flag));
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now);
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundCompat.startRecordingForeground(this, notification);
        } else {
            startForeground(123, notification);
        }
        // The path is read from the static field at start time, so MainActivity.toggleRecording
        // sets recordPath before it calls startForegroundService.
        EchoEngine.startRecord(MainActivity.recordPath);
        // Unlike the playing and converting services there is no null-intent check here; the
        // intent is never read.
        return START_STICKY;
    }
}
