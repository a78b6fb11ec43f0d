/*
 * Keeps an AudioDeviceSpinner's adapter in step with the devices the platform reports as added or
 * removed. Both callbacks filter the reported devices by the spinner's directionType through
 * AudioDeviceItem.listDevices.
 */
package app.audio.ui;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import java.util.Iterator;
import java.util.Vector;

import org.zalriren.sipua.AudioDeviceSpinner;

public final class AudioDeviceSpinnerCallback extends AudioDeviceCallback {
    public final AudioDeviceSpinner spinner;

    public AudioDeviceSpinnerCallback(AudioDeviceSpinner audioDeviceSpinner) {
        this.spinner = audioDeviceSpinner;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] infos) {
        AudioDeviceSpinner audioDeviceSpinner = this.spinner;
        Vector listDevices = AudioDeviceItem.listDevices(infos, audioDeviceSpinner.directionType);
        // The adapter is left untouched when no reported device matches the direction.
        if (listDevices.size() > 0) {
            audioDeviceSpinner.deviceAdapter.addAll(listDevices);
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] infos) {
        AudioDeviceSpinner audioDeviceSpinner = this.spinner;
        Iterator<AudioDeviceItem> it = AudioDeviceItem.listDevices(infos, audioDeviceSpinner.directionType).iterator();
        while (it.hasNext()) {
            // Each item is rebuilt from the removed device's info, so removal depends on
            // AudioDeviceItem.equals matching the stored entry on both id and label. An item with
            // no match is left alone.
            audioDeviceSpinner.deviceAdapter.remove(it.next());
        }
    }
}
