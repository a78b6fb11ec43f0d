/*
 * Main screen that drives the native engine through foreground services: onCreate binds the views
 * to listener classes, starts a PlayPositionUpdater thread and creates the engine, and onDestroy
 * deletes it. Recording, echoing and file playback each start their own service and disable the
 * buttons and device spinners that would clash, then re-enable them when stopped. Files chosen
 * elsewhere come back through onActivityResult under codes 100 and 200 and are turned into paths
 * by getPathFromUri. Static fields are shared with the services, and permission results for codes
 * 0 to 2 rerun the toggle that asked.
 */
package org.zalriren.sipua;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.audio.ui.ActionClickListener;
import app.audio.ui.AudioOptionListener;
import app.audio.ui.PlayPositionListener;
import app.audio.ui.PlayPositionUpdater;
import app.audio.ui.RecordingClickListener;
import app.audio.ui.SpinnerSelectionListener;
import app.audio.ui.AudioDeviceItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {

    /**
     * Path of the current recording or chosen file; AudioRecordingService reads it in
     * onStartCommand, and onActivityResult overwrites it with each picked path.
     */
    public static String recordPath = "";
    /**
     * Static so that AudioConvertingService can set it on the main thread after a successful
     * conversion; request code 200 starts playback only while it is false.
     */
    public static boolean playingConverted = false;
    public Button echoButton;
    public boolean echoOn = false;
    public boolean playingFile = false;
    public boolean recording = false;
    public boolean paused = false;
    public AudioDeviceSpinner inputSpinner;
    public AudioDeviceSpinner outputSpinner;
    public Button pauseButton;
    public Button recordButton;
    public Button playRecordingButton;
    /**
     * convertButton and statusText are static so the services can update them; each onCreate
     * points them at the newest activity's views.
     */
    public static Button convertButton;
    public Button playFileButton;
    public static TextView statusText;
    public SeekBar positionSeekBar;
    public TextView positionText;
    /**
     * The pattern yyMMdd_HHmmss gives a 13-character stamp: two digits each for year, month and
     * day, an underscore, then 24-hour hours, minutes and seconds.
     */
    public final SimpleDateFormat timestampFormat = new SimpleDateFormat( "yyMMdd_HHmmss");
    public boolean visible = true;
    public int lastPosition = 0;
    public int lastLength = 0;
    /**
     * Counts back presses; nothing resets it, so once it is above 1 every further press tries to
     * finish.
     */
    public int backPressCount = 0;

    /**
     * Returns the _data column of the first row the query finds, or null when the resolver returns
     * no cursor or no rows. The cursor is closed in every case, and getColumnIndexOrThrow throws
     * if the column is absent.
     */
    public static String getDataColumn(MainActivity activity, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {
                column
        };
        try {
            cursor = activity.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Maps a document, content or file URI to a filesystem path. Document URIs from authorities
     * other than the three checked, and any other scheme, give null.
     */
    public static String getPathFromUri(MainActivity activity, final Uri uri) {

        // DocumentProvider
        if (DocumentsContract.isDocumentUri(activity, uri)) {
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Example: the id "primary:Music/a.wav" splits into "primary" and "Music/a.wav";
                // an id with no colon makes split[1] throw ArrayIndexOutOfBoundsException.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    // For the primary volume the result is the external storage root joined to the
                    // part after the colon.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else { // non-primary volumes e.g. sd card
                    String filePath = "";
                    String mapPath = "/Android";
                    // Index 1 is the app's files directory on the second storage volume, and
                    // cutting at the first "/Android" leaves that volume's root. With fewer than
                    // two volumes filePath stays empty, and the result is just "/" plus the
                    // relative part.
                    File[] paths = ContextCompat.getExternalFilesDirs(activity, null);
                    if (paths.length > 1 &&  null != paths[0] && null != paths[1]) {
                        filePath = paths[1].toString();
                    }
                    filePath = filePath.split(mapPath)[0] + "/" + split[1];

                    return filePath;
                }
            }

            // DownloadsProvider
            else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Newer releases give ids such as "raw:/storage/.../a.wav" or "msf:12" as well as
                // plain numbers.
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                } else if (id.startsWith("msf:")) {
                    // Ids prefixed "msf:" are looked up by _id in the external MediaStore files
                    // table.
                    return getDataColumn(activity, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{id.substring(4)});
                }
                // Plain ids must be numeric; anything else makes Long.valueOf throw
                // NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(id));
                return getDataColumn(activity, contentUri, null, null);
            }

            // MediaProvider
            else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else
                    contentUri = null;

                String selection = "_id=?";
                String[] selectionArgs;
                selectionArgs = new String[]{
                        split[1]
                };

                return getDataColumn(activity, contentUri, selection, selectionArgs);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {

            // Photos content URIs return their last path segment as it is, with no query.
            if ("com.google.android.apps.photos.content".equals(uri.getAuthority()))
                return uri.getLastPathSegment();

            return getDataColumn(activity, uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked, whatever the API level.
     */
    public final boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Callers pass 3, which onRequestPermissionsResult only logs, so a grant does not resume the
     * playback that asked for it.
     */
    public final void requestStoragePermission(int reqId) {
        String[] perms = new String[1];

        perms[0] = "android.permission.READ_EXTERNAL_STORAGE";
        ActivityCompat.requestPermissions(this, perms, reqId);
    }

    public final void setInputsEnabled(boolean enabled) {
        inputSpinner.setEnabled(enabled);
        outputSpinner.setEnabled(enabled);
    }

    /**
     * On the start path each missing permission is requested and the method returns;
     * onRequestPermissionsResult calls it again for codes 1 and 2, so the checks rerun in order.
     * On the stop path the engine stops recording before the service is stopped, and the controls
     * come back.
     */
    public final void toggleRecording() {
        Intent intent = new Intent(this, AudioRecordingService.class);
        if (!recording) {

            if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 1);
                return;
            }
            if (Build.VERSION.SDK_INT <= 29 && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                return;
            }
            File outputDir;
            // From API 30 recordings go to the public Documents directory, created if absent;
            // before that they go to the storage root.
            if (Build.VERSION.SDK_INT >= 30) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                dir.mkdirs();
                outputDir = dir;
            } else {
                outputDir = Environment.getExternalStorageDirectory();
            }
            Date date = new Date();
            // Set before startForegroundService because the service reads recordPath when it
            // starts; the file name is the 13-character stamp plus "_record.wav".
            recordPath = new File(outputDir, timestampFormat.format(date) + "_record.wav").getAbsolutePath();
            recording = true;
            // The service then starts the recorder; the playback, conversion and echo controls
            // stay disabled until the stop path runs.
            startForegroundService(intent);
            setInputsEnabled(false);
            playRecordingButton.setEnabled(false);
            playFileButton.setEnabled(false);
            convertButton.setEnabled(false);
            echoButton.setEnabled(false);
            statusText.setText(R.string.recording);
            recordButton.setText(R.string.stop_recording);
        } else {
            // Recording is stopped in the engine before the service leaves the foreground.
            EchoEngine.stopRecord();
            stopService(intent);
            recording = false;
            setInputsEnabled(true);
            playRecordingButton.setEnabled(true);
            playFileButton.setEnabled(true);
            convertButton.setEnabled(true);
            echoButton.setEnabled(true);
            statusText.setText(R.string.stopped);
            recordButton.setText(R.string.recording);
        }
    }

    /**
     * The stop path switches echo off in the engine before stopping the service. The start path
     * first moves the output spinner to a USB device or the earpiece, and it does not start while
     * the built-in speaker is selected.
     */
    public final void toggleEchoing() {
        if (echoOn) {
            Log.d("org.zalriren.sipua.MainActivity", "Playing, attempting to stop");
            EchoEngine.setEchoOn(false);
            Intent intent = new Intent(this, AudioEchoService.class);
            stopService(intent);
            statusText.setText(R.string.stopped);
            echoButton.setText(R.string.start_echo);
            echoOn = false;
            setInputsEnabled(true);
            recordButton.setEnabled(true);
            playRecordingButton.setEnabled(true);
            playFileButton.setEnabled(true);
            convertButton.setEnabled(true);
        } else {
            ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) outputSpinner.getAdapter();
            int usbIndex = -1;
            int startIndex = -1;
            // The loop keeps the last match, so with two USB-Audio items the later one wins; -1
            // means no match.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).toString().contains("USB-Audio")) {
                    usbIndex = i;
                }
                if (adapter.getItem(i).toString().contains("built-in earphone speaker")) {
                    startIndex = i;
                }
            }
            // Example: with "built-in speaker" selected, the selection moves to a USB or earpiece
            // item but echo does not start, so a second press is needed. Any other selection is
            // moved the same way and echo starts at once.
            if (!((AudioDeviceItem) outputSpinner.getSelectedItem()).label.endsWith("built-in speaker")) {
                if (usbIndex >= 0) {
                    outputSpinner.setSelection(usbIndex);
                } else if (startIndex >= 0) {
                    outputSpinner.setSelection(startIndex);
                }
                Log.d("org.zalriren.sipua.MainActivity", "Attempting to start");
                Intent intent = new Intent(this, AudioEchoService.class);
                if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    setInputsEnabled(false);
                    recordButton.setEnabled(false);
                    playRecordingButton.setEnabled(false);
                    playFileButton.setEnabled(false);
                    convertButton.setEnabled(false);
                    // AudioEchoService turns echo on in the engine once it is in the foreground.
                    startForegroundService(intent);
                    statusText.setText(R.string.echoing);
                    echoButton.setText(R.string.stop_echo);
                    echoOn = true;
                } else {
                    // Code 0 brings onRequestPermissionsResult back to toggleEchoing; echoOn is
                    // still false, so the start path runs again.
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 0);
                }
            } else if (usbIndex >= 0) {
                outputSpinner.setSelection(usbIndex);
            } else if (startIndex >= 0) {
                outputSpinner.setSelection(startIndex);
            }
        }
    }

    /**
     * Codes 100 and 200 both play the chosen file through AudioPlayingService, with the path in
     * "audioPath". Code 100 is gated by playingFile and code 200 by playingConverted, so a second
     * pick while the flag is set is ignored. Without storage permission the path is dropped after
     * a request under code 3.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent(this, AudioPlayingService.class);
        // if the result code is ok and the user is trying to open a file
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // getPathFromUri may return null, and that null is passed on as the extra.
            String path = getPathFromUri(this, data.getData());
            if (!hasStoragePermission()) {
                requestStoragePermission(3);
                return;
            }
            if (!playingFile) {
                playingFile = true;
                recordPath = path;
                intent.putExtra("audioPath", path);
                startForegroundService(intent);
                setInputsEnabled(false);
                recordButton.setEnabled(false);
                playRecordingButton.setEnabled(false);
                convertButton.setEnabled(false);
                echoButton.setEnabled(false);
                statusText.setText(R.string.play_select);
                playFileButton.setText(R.string.stop_play);
            }
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            if (data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            String path = getPathFromUri(this, data.getData());
            if (!hasStoragePermission()) {
                requestStoragePermission(3);
                return;
            }

            if (!playingConverted) {
                playingConverted = true;
                recordPath = path;
                intent.putExtra("audioPath", path);
                startForegroundService(intent);
                setInputsEnabled(false);
                recordButton.setEnabled(false);
                playRecordingButton.setEnabled(false);
                echoButton.setEnabled(false);
                statusText.setText(R.string.play_select);
                playFileButton.setText(R.string.stop_play);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        // Back never takes the default path. Presses after the first finish the activity only from
        // API 29 (Q), and only when nothing is playing, echoing, recording or paused.
        backPressCount++;

        if (backPressCount > 1){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!playingFile && !echoOn) {
                    if (!recording && !paused){
                        finish();
                    }
                }
            }
        }
    }

    /**
     * The Bluetooth permissions are requested one by one under codes 4 to 8 without waiting;
     * onRequestPermissionsResult hands those codes to super.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH"}, 4);
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_ADMIN"}, 5);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 6);
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_ADVERTISE") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_ADVERTISE"}, 7);
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN"}, 8);
            }
        }
        statusText = findViewById(R.id.status_view);
        TextView exitText = findViewById(R.id.exit_text);
        exitText.setOnClickListener(new ActionClickListener(this, 0));
        echoButton = findViewById(R.id.start_echo);
        echoButton.setOnClickListener(new ActionClickListener(this, 1));
        echoButton.setText(getString(R.string.start_echo));
        inputSpinner = findViewById(R.id.inputSpinner);
        // setDirectionType registers each spinner's device callback, which is unregistered when
        // that spinner detaches.
        inputSpinner.setDirectionType(AudioManager.GET_DEVICES_INPUTS);
        inputSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 0));
        outputSpinner = findViewById(R.id.outputSpinner);
        outputSpinner.setDirectionType(AudioManager.GET_DEVICES_OUTPUTS);
        outputSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, 1));
        pauseButton = findViewById(R.id.browse_button);
        pauseButton.setOnClickListener(new ActionClickListener(this, 2));
        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(new ActionClickListener(this, 3));
        // Playing a recording and playing a file use separate intents for the same
        // AudioPlayingService.
        Intent playRecordIntent = new Intent(this, AudioPlayingService.class);
        playRecordingButton = findViewById(R.id.play_recording_button);
        playRecordingButton.setOnClickListener(new RecordingClickListener(this, playRecordIntent, 0));
        Intent convertIntent = new Intent(this, AudioConvertingService.class);
        convertButton = findViewById(R.id.convert_file_button);
        convertButton.setOnClickListener(new RecordingClickListener(this,convertIntent, 1));
        Intent playFileIntent = new Intent(this, AudioPlayingService.class);
        playFileButton = findViewById(R.id.play_file_button);
        playFileButton.setOnClickListener(new RecordingClickListener(this, playFileIntent, 2));
        RadioGroup playPauseRadioGroup = findViewById(R.id.play_pause_radio_group);
        playPauseRadioGroup.setOnCheckedChangeListener(new AudioOptionListener(0));
        RadioGroup bitDepthRadioGroup = findViewById(R.id.bit_depth_radio_group);
        bitDepthRadioGroup.setOnCheckedChangeListener(new AudioOptionListener(1));
        positionSeekBar = findViewById(R.id.position_bar);
        positionText = findViewById(R.id.position_text);
        positionSeekBar.setOnSeekBarChangeListener(new PlayPositionListener(this));
        new Thread(new PlayPositionUpdater(this)).start();
        // One native engine per activity instance, released in onDestroy.
        EchoEngine.create();
    }

    @Override
    public final void onDestroy() {
        EchoEngine.delete();
        super.onDestroy();
    }

    /**
     * Grant results are not inspected. Codes 0, 1 and 2 rerun the matching toggle, whose own
     * checks decide; code 3 is only logged, and all other codes go to super.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (0 != requestCode && 1 != requestCode && 3 != requestCode && 2 != requestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            if (requestCode == 0) {
                toggleEchoing();
            } else if (1 == requestCode) {
                toggleRecording();
            } else if (2 == requestCode) {
                toggleRecording();
            } else {
                Log.i("org.zalriren.sipua.MainActivity", "onRequestPermissionsResult " + requestCode);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // visible is true between onStart and onStop.
        visible = true;
    }

    @Override
    public final void onStop() {
        super.onStop();
        visible = false;
    }
}
