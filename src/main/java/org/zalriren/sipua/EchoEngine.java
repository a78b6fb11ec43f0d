/*
 * Exposes the native audio engine as static methods of a single-constant enum. All state lives in
 * the native library, which loads when the class is first used. MainActivity calls create in
 * onCreate and delete in onDestroy.
 */
package org.zalriren.sipua;

public enum EchoEngine {
    INSTANCE;
    static {
        System.loadLibrary("echo");
    }

    public static native boolean create();

    public static native void delete();

    public static native void setRecordingDeviceId(int deviceId);

    public static native void setPlaybackDeviceId(int deviceId);

    public static native void setEchoOn(boolean isEchoOn);

    public static native void setPlaybackGain(int level);

    public static native void startRecord(String savePath);

    public static native void stopRecord();

    public static native void setRecordPaouse(boolean pause);

    public static native void setPlayPaouse(boolean pause);

    public static native void startPlayer(String audioPath);

    public static native void setPlaypos(int pos);

    public static native void setRecordBit(int bitDepth);

    public static native void stopPlayer();

    /**
     * AudioConvertingService treats a return of 0 as success.
     */
    public static native int convert(String path);

    public static native int getPlaylength();

    public static native int getPlaypos();
}
