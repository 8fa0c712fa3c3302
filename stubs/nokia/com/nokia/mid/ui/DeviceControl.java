// Stand-in of the Nokia UI API's DeviceControl: the emulated phone has no vibrator, so a vibration is only remembered.
package com.nokia.mid.ui;

public class DeviceControl {
    public static long lastVibraMillis;

    public static void startVibra(int frequency, long duration) {
        lastVibraMillis = duration;
    }
}
