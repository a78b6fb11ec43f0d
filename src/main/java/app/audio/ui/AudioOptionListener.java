/*
 * Turns a radio-group choice into a single EchoEngine setting. Mode 0 picks the playback gain
 * value; any other mode picks the recording bit.
 */
package app.audio.ui;

import android.os.Build;
import android.widget.RadioGroup;

import org.zalriren.sipua.EchoEngine;
import org.zalriren.sipua.R;

public final class AudioOptionListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;

    public AudioOptionListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        int gain;
        int bit = 0;
        switch (this.mode) {
            case 0:
                // Android 9 and lower use the values 16-20 instead of 0-4
                if (Build.VERSION.SDK_INT <= 28) {
                    if (i == R.id.R_audioMeasured) {
                        gain = 16;
                    } else if (i == R.id.R_audioCommunication) {
                        gain = 17;
                    } else if (i == R.id.R_audioMusic) {
                        gain = 18;
                    } else if (i == R.id.R_audioMedia) {
                        gain = 19;
                    } else if (i == R.id.R_audioSystem) {
                        gain = 20;
                    } else {
                        // A checked id outside the five options returns without touching the
                        // engine.
                        return;
                    }
                } else if (i == R.id.R_audioMeasured) {
                    gain = 0;
                } else if (i == R.id.R_audioCommunication) {
                    gain = 1;
                } else if (i == R.id.R_audioMusic) {
                    gain = 2;
                } else if (i == R.id.R_audioMedia) {
                    gain = 3;
                } else if (i == R.id.R_audioSystem) {
                    gain = 4;
                } else {
                    return;
                }
                EchoEngine.setPlaybackGain(gain);
                return;
            default:
                // bit stays 0 for R_audioHighQuality; only R_audioLowQuality changes it to 1.
                if (i == R.id.R_audioLowQuality) {
                    bit = 1;
                } else if (i != R.id.R_audioHighQuality) {
                    // Other ids return early, so the recording bit is set only for the two quality
                    // options.
                    return;
                }
                EchoEngine.setRecordBit(bit);
                return;
        }
    }
}
