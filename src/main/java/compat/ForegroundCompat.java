/*
 * Puts a service in the foreground under notification id 123 in every case, using the
 * three-argument startForeground that takes a service type. Echo, recording and playing all pass
 * the media-playback type, and only conversion passes data sync.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * startForeground with the id the older branch uses (123) and the service type the manifest gives
 * each service, as API 34 and later require: mediaPlayback for the sound services, dataSync for
 * conversion.
 */
public final class ForegroundCompat {

    public static void startEchoForeground(Service service, Notification notification) {
        service.startForeground(123, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    public static void startRecordingForeground(Service service, Notification notification) {
        service.startForeground(123, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    public static void startPlayingForeground(Service service, Notification notification) {
        service.startForeground(123, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    public static void startConvertingForeground(Service service, Notification notification) {
        service.startForeground(123, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
