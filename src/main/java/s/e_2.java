package s;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Notification builder of the audio services. e is the title and f the text; the caller sets the
 * icon on l, and a() builds the notification on the channel given here.
 */
public final class e_2 {
    public final Context context;
    public final String channelId;
    public CharSequence e;
    public CharSequence f;
    public PendingIntent contentIntent;
    public final Notification l = new Notification();

    public e_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence b(CharSequence text) {
        return text;
    }

    public void c(PendingIntent intent) {
        this.contentIntent = intent;
    }

    public Notification a() {
        return new Notification.Builder(context, channelId)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(contentIntent)
                .setSmallIcon(l.icon)
                .build();
    }
}
