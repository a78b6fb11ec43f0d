/*
 * Wraps an Android audio device as a spinner entry that holds its id and a readable label, and
 * builds such entries from an AudioDeviceInfo array. listDevices filters the array by direction,
 * then labels each kept device with its product name, a space and a phrase for its type. toString
 * returns that label, so an adapter shows it. equals and hashCode compare both id and label, which
 * lets a freshly built item match one already held in a list.
 */
package app.audio.ui;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Vector;

public final class AudioDeviceItem {
    /**
     * Platform device id, later passed to the engine as the recording or playback device.
     */
    public int deviceId;
    /**
     * listDevices always fills this with a non-null string; it is null only if set so by hand.
     */
    public String label;

    @Override
    public final String toString() {
        return this.label;
    }

    // directionType: 1 = inputs only, 2 = outputs only, 3 = all devices
    public static Vector<AudioDeviceItem> listDevices(AudioDeviceInfo[] infos, int directionType) {
        String typeName;
        Vector<AudioDeviceItem> items = new Vector();
        for (AudioDeviceInfo info : infos) {
            // GET_DEVICES_ALL keeps every device, OUTPUTS keeps sinks and INPUTS keeps sources, so
            // a device that is both sink and source is kept by either filter. Any other
            // directionType value keeps nothing and yields an empty vector.
            if (directionType == AudioManager.GET_DEVICES_ALL || ((directionType == AudioManager.GET_DEVICES_OUTPUTS && info.isSink()) || (directionType == AudioManager.GET_DEVICES_INPUTS && info.isSource()))) {
                int id = info.getId();
                StringBuilder sb = new StringBuilder();
                // Example: a device with product name X and type TYPE_WIRED_HEADSET gets the label
                // X wired headset.
                sb.append(info.getProductName());
                sb.append(" ");
                switch (info.getType()) {
                    case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                        typeName = "built-in earphone speaker";
                        break;
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                        typeName = "built-in speaker";
                        break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        typeName = "wired headset";
                        break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        typeName = "wired headphones";
                        break;
                    case AudioDeviceInfo.TYPE_LINE_ANALOG:
                        typeName = "line analog";
                        break;
                    case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                        typeName = "line digital";
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        typeName = "Bluetooth device typically used for telephony";
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        typeName = "Bluetooth device supporting the A2DP profile";
                        break;
                    case AudioDeviceInfo.TYPE_HDMI:
                        typeName = "HDMI";
                        break;
                    case AudioDeviceInfo.TYPE_HDMI_ARC:
                        typeName = "HDMI audio return channel";
                        break;
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                        typeName = "USB device";
                        break;
                    case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                        typeName = "USB accessory";
                        break;
                    case AudioDeviceInfo.TYPE_DOCK:
                        typeName = "DOCK";
                        break;
                    case AudioDeviceInfo.TYPE_FM:
                        typeName = "FM";
                        break;
                    case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                        typeName = "built-in microphone";
                        break;
                    case AudioDeviceInfo.TYPE_FM_TUNER:
                        typeName = "FM tuner";
                        break;
                    case AudioDeviceInfo.TYPE_TV_TUNER:
                        typeName = "TV tuner";
                        break;
                    case AudioDeviceInfo.TYPE_TELEPHONY:
                        typeName = "telephony";
                        break;
                    case AudioDeviceInfo.TYPE_AUX_LINE:
                        typeName = "auxiliary line-level connectors";
                        break;
                    case AudioDeviceInfo.TYPE_IP:
                        typeName = "IP";
                        break;
                    case AudioDeviceInfo.TYPE_BUS:
                        typeName = "BUS";
                        break;
                    // Types not listed here, including newer platform constants, fall back to
                    // unknown instead of failing.
                    default:
                        typeName = "unknown";
                        break;
                }
                sb.append(typeName);
                String label = sb.toString();
                AudioDeviceItem audioDeviceItem = new AudioDeviceItem();
                audioDeviceItem.deviceId = id;
                audioDeviceItem.label = label;
                // Entries keep the order of the input array, and an empty array gives an empty
                // vector.
                items.add(audioDeviceItem);
            }
        }
        return items;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is compared exactly, so only AudioDeviceItem instances can be equal.
        if (obj == null || AudioDeviceItem.class != obj.getClass()) {
            return false;
        }
        AudioDeviceItem audioDeviceItem = (AudioDeviceItem) obj;
        // A matching id is not enough: the labels must also match, and two null labels count as
        // equal.
        if (this.deviceId != audioDeviceItem.deviceId) {
            return false;
        }
        String otherLabel = audioDeviceItem.label;
        String ownLabel = this.label;
        return ownLabel != null ? ownLabel.equals(otherLabel) : otherLabel == null;
    }

    @Override
    public final int hashCode() {
        // This agrees with equals, because the same id and label give the same hash. Example: id 2
        // with a null label hashes to 62.
        int i = this.deviceId * 31;
        String ownLabel = this.label;
        return i + (ownLabel != null ? ownLabel.hashCode() : 0);
    }
}
