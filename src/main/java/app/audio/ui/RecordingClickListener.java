/*
 * Handles three playback buttons, chosen by action. Action 0 plays or stops the capture at
 * MainActivity.recordPath, action 1 does the same for the converted audio, and any other value
 * opens a document picker or stops file playback. Starting sets a flag, disables the other
 * controls and starts the given foreground service with the path in the audioPath extra; stopping
 * undoes those steps. The capture and file branches share playingFile, while playingConverted is a
 * static flag on MainActivity.
 */
package app.audio.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.zalriren.sipua.EchoEngine;
import org.zalriren.sipua.MainActivity;
import org.zalriren.sipua.R;

public final class RecordingClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    /**
     * The same Intent object both starts and stops the service, and its audioPath extra is
     * overwritten on each start.
     */
    public final Intent intent;

    public RecordingClickListener(MainActivity mainActivity, Intent intent, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        TextView textView;
        int i;
        Intent intent = this.intent;
        MainActivity mainActivity = this.activity;
        int action = this.action;
        if (action == 0) {
            textView = MainActivity.statusText;
            // Without storage permission the click only asks for it, so the user must press again
            // once it is granted.
            if (!mainActivity.hasStoragePermission()) {
                mainActivity.requestStoragePermission(3);
                return;
            } else if (!new File(MainActivity.recordPath).exists()) {
                Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.noDevice), Toast.LENGTH_SHORT).show();
                Log.i("org.zalriren.sipua.MainActivity", "11111recording path " + MainActivity.recordPath);
                return;
            } else {
                // The start path disables record, play-file, convert and echo but leaves
                // playRecordingButton enabled so it can stop playback. It returns right away,
                // while the stop path falls through to the shared setText at the end.
                if (!mainActivity.playingFile) {
                    mainActivity.playingFile = true;
                    mainActivity.setInputsEnabled(false);
                    mainActivity.recordButton.setEnabled(false);
                    mainActivity.playFileButton.setEnabled(false);
                    MainActivity.convertButton.setEnabled(false);
                    mainActivity.echoButton.setEnabled(false);
                    MainActivity.statusText.setText(R.string.stopCapture);
                    mainActivity.playRecordingButton.setText(R.string.playingCapture);
                    intent.putExtra("audioPath", MainActivity.recordPath);
                    mainActivity.startForegroundService(intent);
                    return;
                }
                // The stop order is: the player, then the service, then the flag and the controls.
                EchoEngine.stopPlayer();
                mainActivity.stopService(intent);
                mainActivity.playingFile = false;
                mainActivity.setInputsEnabled(true);
                mainActivity.recordButton.setEnabled(true);
                mainActivity.playFileButton.setEnabled(true);
                MainActivity.convertButton.setEnabled(true);
                mainActivity.echoButton.setEnabled(true);
                MainActivity.statusText.setText(R.string.playingCapture);
                // The status and button labels are the reverse of those set on start, so each
                // press swaps them.
                textView = mainActivity.playRecordingButton;
                i = R.string.stopCapture;
            }
        } else if (action == 1) {
            textView = MainActivity.statusText;
            if (!mainActivity.hasStoragePermission()) {
                mainActivity.requestStoragePermission(3);
                return;
            } else if (!new File(MainActivity.recordPath).exists()) {
                Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.noDevice), Toast.LENGTH_SHORT).show();
                Log.i("org.zalriren.sipua.MainActivity", "11111recording path " + MainActivity.recordPath);
                return;
            } else {
                // This start path disables playRecordingButton and leaves convertButton enabled,
                // so the same button can stop the converted playback.
                if (!MainActivity.playingConverted) {
                    MainActivity.playingConverted = true;
                    intent.putExtra("audioPath", MainActivity.recordPath);
                    mainActivity.startForegroundService(intent);
                    mainActivity.setInputsEnabled(false);
                    mainActivity.recordButton.setEnabled(false);
                    mainActivity.playFileButton.setEnabled(false);
                    mainActivity.playRecordingButton.setEnabled(false);
                    mainActivity.echoButton.setEnabled(false);
                    MainActivity.statusText.setText(R.string.stopConverted);
                    return;
                }
                // This stop path calls only stopService and does not call EchoEngine.stopPlayer.
                mainActivity.stopService(intent);
                MainActivity.playingConverted = false;
                mainActivity.setInputsEnabled(true);
                mainActivity.recordButton.setEnabled(true);
                mainActivity.playRecordingButton.setEnabled(true);
                mainActivity.playFileButton.setEnabled(true);
                MainActivity.convertButton.setEnabled(true);
                mainActivity.echoButton.setEnabled(true);
                MainActivity.statusText.setText(R.string.playingConverted);
                textView = MainActivity.convertButton;
                i = R.string.stopConverted;
            }
        } else {
            String mimeType = "audio/*";
            File file;
            // Initial folder for the picker: on API 29 and up, the public Documents directory with
            // a trailing slash; on older versions, the external storage root.
            if (Build.VERSION.SDK_INT >= 29) {
                file = new File(new StringBuilder(String.valueOf(Environment.getExternalStoragePublicDirectory("Documents"))).append("/").toString());
                file.exists();
            } else {
                file = Environment.getExternalStorageDirectory();
            }
            if (!mainActivity.playingFile) {
                // When nothing is playing, this opens the system picker for any audio type. The
                // choice returns to the activity's onActivityResult with request code 100, and
                // this click changes no flag.
                Intent pickIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                pickIntent.addCategory("android.intent.category.OPENABLE");
                pickIntent.setType(mimeType);
                pickIntent.putExtra("android.provider.extra.INITIAL_URI", file);
                mainActivity.startActivityForResult(pickIntent, 100);
                return;
            }
            // Stopping file playback re-enables every control except playFileButton, which stays
            // enabled and is relabelled.
            EchoEngine.stopPlayer();
            mainActivity.stopService(intent);
            mainActivity.playingFile = false;
            mainActivity.setInputsEnabled(true);
            mainActivity.recordButton.setEnabled(true);
            mainActivity.playRecordingButton.setEnabled(true);
            MainActivity.convertButton.setEnabled(true);
            mainActivity.echoButton.setEnabled(true);
            MainActivity.statusText.setText(R.string.stopPlayFile);
            textView = mainActivity.playFileButton;
            i = R.string.stopPlayFile;
        }
        // Only the three stop paths reach this line; the start, permission and missing-file paths
        // return earlier.
        textView.setText(i);
    }
}
