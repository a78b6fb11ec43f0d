/*
 * Routes one button's clicks to MainActivity by an action code fixed at construction: 0 shows a
 * help dialog, 1 toggles echo, 2 toggles pause, and any other value toggles recording. The echo
 * and recording paths zero the activity's lastPosition and lastLength after each toggle. The pause
 * path calls the EchoEngine pause methods according to the activity's recording, playingFile and
 * echoOn flags.
 */
package app.audio.ui;

import android.app.AlertDialog;
import android.view.View;

import org.zalriren.sipua.EchoEngine;
import org.zalriren.sipua.MainActivity;
import org.zalriren.sipua.R;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ActionClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        if (i == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            DismissClickListener dismissClickListener = new DismissClickListener();
            // The dialog has only this button. Its listener does nothing, because the dialog
            // closes itself when the button is pressed.
            builder.setPositiveButton("close", dismissClickListener);
            builder.setMessage(R.string.exitPlaySteps);
            builder.create().show();
        } else if (i == 1) {
            this.activity.toggleEchoing();
            // Both counters go back to zero after every echo toggle, whether that toggle starts or
            // stops echo.
            this.activity.lastPosition = 0;
            this.activity.lastLength = 0;
        } else if (i != 2) {
            this.activity.toggleRecording();
            this.activity.lastPosition = 0;
            this.activity.lastLength = 0;
        } else {
            // The paused flag is the pause toggle. The first press pauses recording and
            // any playback and relabels the button resumeConvert; the next press resumes them.
            // File playback and echo both pause through setPlayPaouse.
            if (!this.activity.paused) {
                if (this.activity.recording) {
                    EchoEngine.setRecordPaouse(true);
                }
                if (this.activity.playingFile) {
                    EchoEngine.setPlayPaouse(true);
                }
                // When playingFile and echoOn are both set, setPlayPaouse is called twice with the
                // same value.
                if (this.activity.echoOn) {
                    EchoEngine.setPlayPaouse(true);
                }
                this.activity.paused = true;
                this.activity.pauseButton.setText(R.string.resumeConvert);
            } else {
                if (this.activity.recording) {
                    EchoEngine.setRecordPaouse(false);
                }
                if (this.activity.playingFile) {
                    EchoEngine.setPlayPaouse(false);
                }
                if (this.activity.echoOn) {
                    EchoEngine.setPlayPaouse(false);
                }
                this.activity.paused = false;
                this.activity.pauseButton.setText(R.string.pauseConvert);
            }
        }
    }
}
