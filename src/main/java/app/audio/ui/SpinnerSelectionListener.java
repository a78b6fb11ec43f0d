/*
 * Passes a device spinner's selection to EchoEngine. Mode 0 sets the recording device from the
 * activity's input spinner, and any other mode sets the playback device from its output spinner.
 */
package app.audio.ui;

import android.view.View;
import android.widget.AdapterView;

import org.zalriren.sipua.EchoEngine;
import org.zalriren.sipua.MainActivity;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final MainActivity activity;

    public SpinnerSelectionListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    private void ignoreInputSpinner(AdapterView<?> adapterView) {
    }

    private void ignoreOutputSpinner(AdapterView<?> adapterView) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        switch (this.mode) {
            case 0:
                // The selected item is read from the activity's spinner, not from the adapterView
                // argument, and then cast, so the spinner must hold AudioDeviceItem entries.
                EchoEngine.setRecordingDeviceId(((AudioDeviceItem) this.activity.inputSpinner.getSelectedItem()).deviceId);
                return;
            default:
                EchoEngine.setPlaybackDeviceId(((AudioDeviceItem) this.activity.outputSpinner.getSelectedItem()).deviceId);
                return;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        // Clearing the selection makes no engine call.
        int mode = this.mode;
    }
}
