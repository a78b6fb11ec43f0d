/*
 * Sets up the phone's audio devices and Bluetooth grants for tests, and, as a test of its own,
 * opens MainActivity and prints its view tree. device builds AudioDeviceInfo objects through the
 * builder and then sets private port fields by reflection. setUpPhone installs these devices on
 * the AudioManager shadow, and the other test classes call it before building the activity.
 */
package org.zalriren.sipua;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the phone's part (a microphone, an earpiece and a speaker), opens MainActivity
 * as the launcher would, and prints what the screen shows. Run with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * A device as the phone describes it. The builder leaves out what the phone sets: the port's
     * role (1 source, 2 sink), its product name, its id and an input's own type code.
     */
    public static AudioDeviceInfo device(int type, int role, int id) {
        // The builder sets only the type; the rest is filled in on the port object below, so these
        // field names must match the platform's private fields.
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        // A source port stores the internal input code from convertDeviceTypeToInternalInputDevice
        // in place of the public type.
        if (role == 1) {
            ReflectionHelpers.setField(port, "mType", ReflectionHelpers.callStaticMethod(AudioDeviceInfo.class,
                    "convertDeviceTypeToInternalInputDevice", ReflectionHelpers.ClassParameter.from(int.class, type)));
        }
        ReflectionHelpers.setField(port, "mRole", role);
        // The product name comes first in each list item, as in Host built-in microphone.
        ReflectionHelpers.setField(port, "mName", "Host");
        // The id lives on the port's handle object, not on the port itself.
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return info;
    }

    /**
     * The phone's part before the app opens: its audio devices, and the Bluetooth permissions that
     * it grants at install or that the user allowed before. The storage, microphone and other
     * answers are left to the user.
     */
    public static void setUpPhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_SCAN");
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Ids 1, 2 and 3 are distinct; ScreenTest adds a USB output with id 7.
        shadowOf(audioManager).setInputDevices(Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, 1)));
        shadowOf(audioManager).setOutputDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 2, 2), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, 3)));
    }

    @Test
    public void start() {
        setUpPhone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's pending tasks so the print shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id print only their class name.
        if (view.getId() != View.NO_ID) {
            line.append(" ").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append("\"");
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " checked" : " unchecked");
        }
        if (view instanceof SeekBar) {
            line.append(" ").append(((SeekBar) view).getProgress()).append(" of ").append(((SeekBar) view).getMax());
        }
        line.append(view.isEnabled() ? " enabled" : " disabled");
        System.out.println(line);
        // An AdapterView is also a ViewGroup, so it is tested first: its adapter items are printed
        // instead of its child views.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println(indent + "  - " + adapter.getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
