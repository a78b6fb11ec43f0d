/*
 * Runs on its own thread, reading the engine's play length and position every 250 ms, so at most
 * four times a second, while the activity is visible. The last pair shown lives in the activity's
 * lastLength and lastPosition fields, so a redraw is posted to the UI thread only when one of them
 * changes. Destroying the activity or interrupting the thread ends the loop.
 */
package app.audio.ui;

import org.zalriren.sipua.EchoEngine;
import org.zalriren.sipua.MainActivity;

/**
 * The position display. Until the activity is destroyed it polls the engine a few times a second
 * while the activity is visible, and shows a changed length or position on the bar and its text.
 */
public final class PlayPositionUpdater implements Runnable {
    public final MainActivity activity;

    public PlayPositionUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        while (!activity.isDestroyed()) {
            if (activity.visible) {
                final int length = EchoEngine.getPlaylength();
                final int position = EchoEngine.getPlaypos();
                // The new pair is stored before posting, so the next poll compares against it even
                // if the UI task has not run yet.
                if (length != activity.lastLength || position != activity.lastPosition) {
                    activity.lastLength = length;
                    activity.lastPosition = position;
                    activity.runOnUiThread(() -> {
                        activity.positionSeekBar.setMax(length);
                        activity.positionSeekBar.setProgress(position);
                        // Position, then two spaces, then length: position 1 of length 3 shows as
                        // 1  3.
                        activity.positionText.setText(position + "  " + length);
                    });
                }
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
