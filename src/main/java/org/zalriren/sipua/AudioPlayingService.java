/*
 * Foreground service that plays one audio file: it reads the path from the "audioPath" extra,
 * posts a low-importance notification that reopens MainActivity, enters the foreground, and only
 * then hands the path to EchoEngine.startPlayer. A missing file is ignored without a message, and
 * a file of 44 bytes or less only raises a "Check File" toast; in both cases the service stays in
 * the foreground.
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
import android.widget.Toast;

import java.io.File;
import java.util.Objects;

import androidx.core.app.NotificationCompat;

public class AudioPlayingService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system after the process was killed brings no intent, so no file.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        NotificationChannel channel;
        NotificationManager manager;
        channel = new NotificationChannel("audio_playing_channel", "Audio Playing Service Channel", NotificationManager.IMPORTANCE_LOW);
        manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        channel.shouldShowLights();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playing_channel");
        builder.setContentTitle("Audio Playding");
        builder.setContentText("Playing in progress...");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClass(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flag));
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        Notification notification = builder.build();
        // From API 34 ForegroundCompat enters the foreground; below that startForeground uses id
        // 123, the same id the other services here use.
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundCompat.startPlayingForeground(this, notification);
        } else {
            startForeground(123, notification);
        }
        // Throws NullPointerException when the intent has no extras, and new File also throws when
        // the "audioPath" key is absent and getString gives null.
        File file = new File(Objects.requireNonNull(intent.getExtras()).getString("audioPath"));
        if (file.exists()) {

            // Example: a 44-byte file gets the toast, while a 45-byte one is played.
            if (file.length() > 44) {
                EchoEngine.startPlayer(intent.getExtras().getString("audioPath"));
            }else {
                Toast.makeText(getApplicationContext(), "Check File", Toast.LENGTH_SHORT).show();
            }

        }

        return START_STICKY;
    }
}
