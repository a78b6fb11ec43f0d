package org.zalriren.sipua;

import compat.ForegroundCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that converts the file named by the "audioPath" extra. It must be started
 * with startForegroundService.
 */
public class AudioConvertingService extends Service {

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
        // From API 31 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is set
        // there. Older versions get 0.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        NotificationChannel channel;
        NotificationManager manager;
        // Creating a channel that already exists is allowed, so this can run on every start.
        channel = new NotificationChannel("audio_converting_channel", "Audio Converting Service Channel", NotificationManager.IMPORTANCE_LOW);
        manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        channel.shouldShowLights();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_converting_channel");
        builder.setContentTitle("Audio Converting");
        builder.setContentText("Converting to flac in progress...");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClass(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flag));
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        Notification notification = builder.build();
        // startForeground must follow startForegroundService within a short time, so the
        // notification is posted before the conversion starts.
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundCompat.startConvertingForeground(this, notification);
        } else {
            startForeground(123, notification);
        }
        // The intent must carry extras with "audioPath". requireNonNull throws when the extras are
        // missing.
        File file = new File(Objects.requireNonNull(intent.getExtras()).getString("audioPath"));
        if (file.exists()) {
            // Files of 44 bytes or less get a toast and are not converted. A missing file is
            // skipped with no message.
            if (file.length() > 44) {
                // The conversion blocks, so it runs on a thread of its own. Only a return of 0
                // counts as success and updates the shared MainActivity views, on the main thread.
                new Thread(() -> {
                    if (EchoEngine.convert(intent.getExtras().getString("audioPath")) == 0){
                        new Handler(Looper.getMainLooper()).post(() -> {
                            MainActivity.playingConverted = true;
                            MainActivity.convertButton.setText(R.string.converting);
                            MainActivity.statusText.setText(R.string.converting);
                            Toast.makeText(getApplicationContext(), "to flac successed", Toast.LENGTH_SHORT).show();
                        });
                    }
                }).start();
            }else {
                Toast.makeText(getApplicationContext(), "Check File", Toast.LENGTH_SHORT).show();
            }
        }
        return START_STICKY;
    }
}
