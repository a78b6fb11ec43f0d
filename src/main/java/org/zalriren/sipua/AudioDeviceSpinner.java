/*
 * A Spinner whose items come from an AudioDeviceAdapter built on the audio_device_spinner_item
 * layout, and which follows device changes through an AudioDeviceSpinnerCallback that is given
 * this spinner. The callback is registered with the AudioManager only in setDirectionType and is
 * unregistered when the view leaves its window, so calling setDirectionType is what switches
 * tracking on.
 */
package org.zalriren.sipua;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.Spinner;

import device.AudioDeviceAdapter;

import app.audio.ui.AudioDeviceSpinnerCallback;

public class AudioDeviceSpinner extends Spinner {

    public int directionType;
    public AudioDeviceAdapter deviceAdapter;
    public AudioManager audioManager;
    public AudioDeviceSpinnerCallback deviceCallback;

    public AudioDeviceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.deviceAdapter = new AudioDeviceAdapter(context, R.layout.audio_device_spinner_item);
        setAdapter(this.deviceAdapter);
        this.setSelection(0);
    }

    public void setDirectionType(int dt) {
        this.directionType = dt;
        this.deviceCallback = new AudioDeviceSpinnerCallback(this);
        // A null handler makes the AudioManager deliver these callbacks on the main thread's
        // looper.
        audioManager.registerAudioDeviceCallback(deviceCallback, null);
    }

    /**
     * The callback holds this spinner, so it is unregistered when the activity's window goes.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        audioManager.unregisterAudioDeviceCallback(deviceCallback);
    }
}
