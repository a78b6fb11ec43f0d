/*
 * Starts with no items, because the two-argument ArrayAdapter constructor passes no list; its user
 * adds and removes rows afterwards.
 */
package device;

import android.content.Context;
import android.widget.ArrayAdapter;

import app.audio.ui.AudioDeviceItem;

/**
 * The devices of one list. Each row is the layout's TextView showing AudioDeviceItem.toString.
 */
public class AudioDeviceAdapter extends ArrayAdapter<AudioDeviceItem> {

    public AudioDeviceAdapter(Context context, int resource) {
        super(context, resource);
    }
}
