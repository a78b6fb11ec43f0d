/*
 * Drives the screen's audio buttons and checks what reaches the speaker file or a written file.
 * Each test writes a WAV to the MIC path as microphone input and clicks a button. It then passes
 * the start request the activity queued to runStartedService, because services are not started on
 * their own here. Work runs off the main thread, so waitFor polls a condition while idling the
 * main looper to deliver posted UI updates and toasts. Setup empties the speaker file and builds a
 * fresh activity over Launch's devices; teardown destroys it.
 */
package org.zalriren.sipua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The audio jobs from the screen, with the stand-in engine's microphone and speaker files
 * (ECHO_MIC, ECHO_SPEAKER).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    /**
     * Both paths come from the environment; if either variable is unset, new File(null) throws and
     * the class fails to load.
     */
    private static final File MIC = new File(System.getenv("ECHO_MIC"));
    private static final File SPEAKER = new File(System.getenv("ECHO_SPEAKER"));
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() throws IOException {
        // Creates the folder holding MIC, since every other test file is written beside it.
        MIC.getParentFile().mkdirs();
        // Removing it makes speakerLength start at zero, so each test counts only its own output.
        Files.deleteIfExists(SPEAKER.toPath());
        // As in a new process: nothing converted yet.
        MainActivity.playingConverted = false;
        // Devices and Bluetooth grants must be in place before setup creates the activity, which
        // builds its device lists from them.
        Launch.setUpPhone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Destroying the activity ends any loop that runs until isDestroyed, so none carries on
        // into the next test.
        controller.destroy();
    }

    /**
     * Sawtooth samples from i * 397 % 30000 - 15000, always within -15000 to 14999: i = 0 gives
     * -15000, i = 1 gives -14603, and i = 76 wraps to -14828. The largest count used, 8000, keeps
     * i * 397 far below int overflow.
     */
    private static short[] tone(int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (i * 397 % 30000 - 15000);
        }
        return samples;
    }

    /** A 16-bit mono PCM WAV. */
    private static File wav(File file, int rate, short[] samples) throws IOException {
        // 44 header bytes plus two bytes per sample, little-endian as WAV requires.
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8. The fmt chunk is 16 bytes: format 1 (PCM), one
        // channel, the rate, a byte rate of rate * 2, block align 2 and 16 bits, followed by the
        // data size. For 800 samples that gives 1600 data bytes, a RIFF size of 1636 and a
        // 1644-byte file.
        buffer.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (short sample : samples) {
            buffer.putShort(sample);
        }
        // Overwrites any file left at the same path by an earlier test.
        Files.write(file.toPath(), buffer.array());
        return file;
    }

    /**
     * Reads the speaker file as headerless little-endian 16-bit samples, so index 0 is the first
     * sample played; a missing file yields an empty array, and an odd trailing byte is dropped.
     */
    private static short[] speaker() throws IOException {
        if (!SPEAKER.exists()) {
            return new short[0];
        }
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(SPEAKER.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[buffer.remaining() / 2];
        buffer.asShortBuffer().get(samples);
        return samples;
    }

    private static int speakerLength() {
        // Sample count from the byte length, with no header to subtract; a missing file has length
        // 0.
        return (int) SPEAKER.length() / 2;
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so one that already holds returns at once. Otherwise
        // each round asserts the deadline, runs the main looper's pending tasks and then sleeps 20
        // ms.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Does the phone's part for the service the activity asked to start. */
    private static void runStartedService(Class<? extends Service> service) {
        // Takes the oldest queued start request off the application's list, so each call consumes
        // one intent; startCommand(0, 1) delivers it with no flags and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /**
     * The first click starts recording and queues the service, the sleep lets it capture, and the
     * second click stops it. The returned file is the path the activity stored in recordPath.
     */
    private File record(int millis) throws InterruptedException {
        activity.recordButton.performClick();
        runStartedService(AudioRecordingService.class);
        Thread.sleep(millis);
        activity.recordButton.performClick();
        return new File(MainActivity.recordPath);
    }

    private void playRecording(File file) {
        // Grants storage read and sets recordPath directly, so no recording has to run first.
        grant("android.permission.READ_EXTERNAL_STORAGE");
        MainActivity.recordPath = file.getPath();
        activity.playRecordingButton.performClick();
        runStartedService(AudioPlayingService.class);
    }

    @Test
    public void echoAsksForTheMicrophoneThenCopiesItToTheSpeakerUntilStopped() throws Exception {
        short[] mic = tone(2000);
        wav(MIC, 8000, mic);
        activity.echoButton.performClick();
        // The first click only asks for the microphone, with request code 0; no service is queued
        // until the grant below.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        grant("android.permission.RECORD_AUDIO");
        // Result 0 is PERMISSION_GRANTED, delivered as the system would after the user allows it.
        activity.onRequestPermissionsResult(0, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
        runStartedService(AudioEchoService.class);
        // 800 samples is a tenth of a second at 8000 Hz.
        waitFor(() -> speakerLength() >= 800);
        activity.echoButton.performClick();
        assertEquals("Start echo", activity.echoButton.getText().toString());
        // The speaker must carry the microphone's first 800 samples unchanged and in order.
        assertArrayEquals(Arrays.copyOf(mic, 800), Arrays.copyOf(speaker(), 800));
        // Output measured right after stopping must not grow over the next 100 ms.
        int stopped = speakerLength();
        Thread.sleep(100);
        assertEquals(stopped, speakerLength());
    }

    @Test
    public void recordWritesTheMicrophoneToA24BitWavInDocuments() throws Exception {
        short[] mic = tone(800);
        wav(MIC, 8000, mic);
        grant("android.permission.RECORD_AUDIO");
        File file = record(200);
        // Two six-digit groups joined by an underscore, then _record.wav.
        assertTrue(file.getName().matches("\\d{6}_\\d{6}_record\\.wav"));
        assertEquals("Documents", file.getParentFile().getName());
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // In the header, offset 34 holds bits per sample, 24 the sample rate and 40 the data size,
        // which must equal the file length minus the 44-byte header.
        assertEquals(24, wav.getShort(34));
        assertEquals(8000, wav.getInt(24));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        // At least three bytes for each of the 800 microphone samples.
        assertTrue(wav.getInt(40) >= 800 * 3);
        for (int i = 0; i < mic.length; i++) {
            // getInt reads four bytes, so << 8 drops the next sample's byte and >> 8 sign-extends
            // the 24-bit value. The expected value is the 16-bit sample shifted up 8 bits, so
            // -15000 becomes -3840000.
            assertEquals(mic[i] << 8, wav.getInt(44 + 3 * i) << 8 >> 8);
        }
    }

    @Test
    public void qualityChoosesTheBitDepthOfTheNextRecording() throws Exception {
        wav(MIC, 8000, tone(100));
        grant("android.permission.RECORD_AUDIO");
        // The choice applies to the next recording: low gives 16 bits and high gives 24, read at
        // header offset 34.
        activity.findViewById(R.id.R_audioLowQuality).performClick();
        assertEquals(16, ByteBuffer.wrap(Files.readAllBytes(record(50).toPath())).order(ByteOrder.LITTLE_ENDIAN).getShort(34));
        activity.findViewById(R.id.R_audioHighQuality).performClick();
        assertEquals(24, ByteBuffer.wrap(Files.readAllBytes(record(50).toPath())).order(ByteOrder.LITTLE_ENDIAN).getShort(34));
    }

    @Test
    public void playRecordingPlaysItToTheSpeakerUntilStopped() throws Exception {
        short[] samples = tone(1600);
        playRecording(wav(new File(MIC.getParentFile(), "recording.wav"), 8000, samples));
        // 1600 samples at 8000 Hz last 0.2 s; the whole speaker file must then equal the input,
        // with nothing extra.
        waitFor(() -> speakerLength() >= samples.length);
        assertArrayEquals(samples, speaker());
        // Clicking again stops playback, which leaves the engine's length at 0 and enables
        // recording again.
        activity.playRecordingButton.performClick();
        assertEquals(0, EchoEngine.getPlaylength());
        assertTrue(activity.recordButton.isEnabled());
    }

    @Test
    public void playRecordingWithoutAFileShowsNoDevice() {
        grant("android.permission.READ_EXTERNAL_STORAGE");
        // The path names a file that the test never writes.
        MainActivity.recordPath = new File(MIC.getParentFile(), "missing.wav").getPath();
        activity.playRecordingButton.performClick();
        // A missing file gives a noDevice toast and starts no service.
        assertEquals(activity.getString(R.string.noDevice), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void pauseHoldsPlaybackAndResumeGoesOn() throws Exception {
        // 8000 samples at 8000 Hz last one second, long enough to pause partway through.
        playRecording(wav(new File(MIC.getParentFile(), "recording.wav"), 8000, tone(8000)));
        waitFor(() -> speakerLength() > 0);
        activity.pauseButton.performClick();
        assertEquals("Resume", activity.pauseButton.getText().toString());
        // While paused, the speaker file must not grow over 100 ms; after resuming it must grow
        // past the paused length.
        int paused = speakerLength();
        Thread.sleep(100);
        assertEquals(paused, speakerLength());
        activity.pauseButton.performClick();
        assertEquals("Pause", activity.pauseButton.getText().toString());
        waitFor(() -> speakerLength() > paused);
    }

    @Test
    public void convertWritesAFlacOfTheSameSamplesBesideTheRecording() throws Exception {
        grant("android.permission.READ_EXTERNAL_STORAGE");
        short[] samples = tone(3000);
        File file = wav(new File(MIC.getParentFile(), "convert.wav"), 8000, samples);
        File flac = new File(MIC.getParentFile(), "convert.flac");
        // Removed first, so the file checked below can only come from this conversion.
        Files.deleteIfExists(flac.toPath());
        MainActivity.recordPath = file.getPath();
        MainActivity.convertButton.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AudioConvertingService.class, intent).create().get().onStartCommand(intent, 0, 1);
        // The conversion runs off the main thread, and its result comes back through the main
        // looper, which has not run since onStartCommand began.
        assertNull(ShadowToast.getTextOfLatestToast());
        waitFor(() -> "to flac successed".equals(ShadowToast.getTextOfLatestToast()));
        // STREAMINFO: 8000 Hz, one channel, 16 bits, the sample count and the MD5 of the samples.
        ByteBuffer stream = ByteBuffer.wrap(Files.readAllBytes(flac.toPath()));
        assertEquals("fLaC", new String(stream.array(), 0, 4));
        // ByteBuffer reads big-endian, as FLAC stores it. Offset 18 skips the 4 bytes of fLaC, the
        // 4-byte block header and the 10 bytes of block and frame sizes. The 64 bits read there
        // hold 20 bits of rate, 3 of channels minus 1, 5 of bits minus 1 and 36 of sample count.
        long info = stream.getLong(18);
        assertEquals(8000, info >>> 44);
        assertEquals(0, (info >>> 41) & 7);
        assertEquals(15, (info >>> 36) & 31);
        assertEquals(samples.length, info & 0xFFFFFFFFFL);
        // The MD5 covers the raw little-endian sample bytes, which are the WAV's bytes after its
        // 44-byte header. The 16-byte signature follows the 64-bit field, at offsets 26 to 41.
        byte[] data = Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 44, 44 + samples.length * 2);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), Arrays.copyOfRange(stream.array(), 26, 42));
    }

    @Test
    public void convertOfAnEmptyRecordingShowsCheckFile() throws Exception {
        grant("android.permission.READ_EXTERNAL_STORAGE");
        MainActivity.recordPath = wav(new File(MIC.getParentFile(), "empty.wav"), 8000, new short[0]).getPath();
        MainActivity.convertButton.performClick();
        runStartedService(AudioConvertingService.class);
        // Checked without waitFor, so the empty file is rejected within startCommand itself,
        // before any background work.
        assertEquals("Check File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void servicesRestartedWithoutAnIntentStopThemselves() {
        // A null intent is what the system passes when it restarts a sticky service; both services
        // must then stop themselves.
        for (Class<? extends Service> service : List.of(AudioPlayingService.class, AudioConvertingService.class)) {
            Service started = Robolectric.buildService(service).create().get();
            started.onStartCommand(null, 0, 1);
            assertTrue(shadowOf(started).isStoppedBySelf());
        }
    }

    @Test
    public void aDownloadsDocumentWithARawIdMapsToItsPath() {
        // Registering a documents provider for the downloads authority lets DocumentsContract
        // treat the built URI as a document URI.
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        File file = new File(MIC.getParentFile(), "picked.wav");
        // A document id of raw: followed by a path maps straight back to that path.
        assertEquals(file.getPath(), MainActivity.getPathFromUri(activity,
                DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "raw:" + file.getPath())));
    }

    @Test
    public void playFilePlaysThePickedFileUntilStopped() throws Exception {
        grant("android.permission.READ_EXTERNAL_STORAGE");
        short[] samples = tone(1200);
        File file = wav(new File(MIC.getParentFile(), "picked.wav"), 8000, samples);
        activity.playFileButton.performClick();
        // The click opens the picker with ACTION_OPEN_DOCUMENT and request code 100; the result
        // below hands back the chosen file's URI.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(100, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        runStartedService(AudioPlayingService.class);
        waitFor(() -> speakerLength() >= samples.length);
        assertArrayEquals(samples, speaker());
        activity.playFileButton.performClick();
        assertEquals(0, EchoEngine.getPlaylength());
    }

    @Test
    public void positionFollowsPlayback() throws Exception {
        // At 1000 Hz, 3000 samples run for three seconds, so the bar's max becomes 3, and after
        // one second the text reads 1, two spaces, then 3.
        playRecording(wav(new File(MIC.getParentFile(), "recording.wav"), 1000, tone(3000)));
        waitFor(() -> "1  3".equals(activity.positionText.getText().toString()));
        assertEquals(3, activity.positionSeekBar.getMax());
        assertEquals(1, activity.positionSeekBar.getProgress());
    }

    @Test
    public void seekMovesPlaybackToTheDraggedSecond() throws Exception {
        playRecording(wav(new File(MIC.getParentFile(), "recording.wav"), 1000, tone(3000)));
        waitFor(() -> activity.positionSeekBar.getMax() == 3);
        // Drives the listener by hand, as a drag would: start tracking, move to 2, then stop
        // tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(activity.positionSeekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(activity.positionSeekBar);
        activity.positionSeekBar.setProgress(2);
        listener.onStopTrackingTouch(activity.positionSeekBar);
        // The engine position and the text both change during onStopTrackingTouch itself, with no
        // wait for the polling thread.
        assertEquals(2, EchoEngine.getPlaypos());
        assertEquals("2  3", activity.positionText.getText().toString());
    }
}
