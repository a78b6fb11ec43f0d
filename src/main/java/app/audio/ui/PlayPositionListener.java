/*
 * Seeks the player through EchoEngine when the user lets go of a seek bar, then shows the new
 * position next to the bar's maximum.
 */
package app.audio.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import org.zalriren.sipua.EchoEngine;
import org.zalriren.sipua.MainActivity;

public final class PlayPositionListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public int progress = 0;

    public PlayPositionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // The value is stored on every change, including programmatic ones, but is sent to the
        // engine only on release, so a whole drag causes one seek.
        this.progress = i;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        EchoEngine.setPlaypos(this.progress);
        TextView positionText = this.activity.positionText;
        StringBuilder sb = new StringBuilder();
        // Example: releasing at 40 on a bar with max 200 shows 40  200, with two spaces between.
        sb.append(this.progress);
        sb.append("  ");
        sb.append(seekBar.getMax());
        positionText.setText(sb.toString());
    }
}
