package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. Backlight and vibrator
 * are devices: this keeps their state and prints a line when the phone vibrates.
 */
public final class DeviceControl {
    private static int lights = 0;

    private DeviceControl() {
    }

    /**
     * Ignores num, Nokia's light selector.
     */
    public static void setLights(int num, int level) {
        lights = level;
    }

    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra: " + frequency + " for " + duration + " ms (lights " + lights + ")");
    }
}
