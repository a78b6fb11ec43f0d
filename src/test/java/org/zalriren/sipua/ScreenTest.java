/*
 * Checks the screen as the launcher opens it: the starting controls and device lists, the request
 * for a missing Bluetooth permission, the help dialog, device hot-plugging and the back key. Each
 * test gets a fresh activity over the devices from Launch.setUpPhone, with the main looper idled
 * so startup work has run, and destroys it afterwards.
 */
package org.zalriren.sipua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Start, help, devices and back, through the screen as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() {
        Launch.setUpPhone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        controller.destroy();
    }

    /**
     * Item texts come from each item's toString, the same text the list rows show.
     */
    private static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    @Test
    public void startShowsControlsAndHostDevices() {
        // statusText and convertButton are static fields on MainActivity, reached without the
        // instance.
        assertEquals("Stopped", MainActivity.statusText.getText().toString());
        assertEquals("Start echo", activity.echoButton.getText().toString());
        assertTrue(activity.recordButton.isEnabled() && activity.playFileButton.isEnabled()
                && MainActivity.convertButton.isEnabled() && activity.playRecordingButton.isEnabled());
        // Each item text joins the product name Host with the device type's label.
        assertEquals(List.of("Host built-in microphone"), items(activity.inputSpinner.getAdapter()));
        assertEquals(List.of("Host built-in earphone speaker", "Host built-in speaker"),
                items(activity.outputSpinner.getAdapter()));
    }

    @Test
    public void startAsksForAMissingBluetoothPermission() {
        // The activity from setup is destroyed and rebuilt after the denial, so the new one meets
        // the denied permission when it starts.
        controller.destroy();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.BLUETOOTH_CONNECT");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Request code 6 asks only for the one denied permission, not for every Bluetooth
        // permission.
        assertEquals(6, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.BLUETOOTH_CONNECT"}, request.requestedPermissions);
    }

    @Test
    public void helpOpensStepsAndCloses() {
        activity.findViewById(R.id.exit_text).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getText(R.string.exitPlaySteps),
                ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertEquals("close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal posted by the button click run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pluggedDevicesJoinAndLeaveTheirList() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo usb = Launch.device(AudioDeviceInfo.TYPE_USB_DEVICE, 2, 7);
        // Passing true makes the shadow notify registered device callbacks. The output list gains
        // the USB entry while the input list keeps its one entry.
        shadowOf(audioManager).addOutputDevice(usb, true);
        assertEquals(List.of("Host built-in earphone speaker", "Host built-in speaker", "Host USB device"),
                items(activity.outputSpinner.getAdapter()));
        assertEquals(1, activity.inputSpinner.getAdapter().getCount());
        // The USB device is selected before unplugging, so removing a selected entry must still
        // shrink the list back to the two built-in outputs.
        activity.outputSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(audioManager).removeOutputDevice(usb, true);
        assertEquals(List.of("Host built-in earphone speaker", "Host built-in speaker"),
                items(activity.outputSpinner.getAdapter()));
    }

    @Test
    public void backClosesOnlyFromTheSecondPressWhenNothingRuns() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // A first press with nothing running does not finish, and neither does a press while
        // recording. After recording stops, the next press finishes, being the second press while
        // idle.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.recordButton.performClick();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.recordButton.performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
