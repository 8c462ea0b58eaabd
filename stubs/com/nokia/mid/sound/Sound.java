package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device: this
 * keeps the clip's state and prints a line when it starts to play.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private int gain = 255;
    private boolean playing = false;

    /**
     * Ignores type, which real Nokia Sound checks.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    // loops 0 plays for ever, as the music does
    public void play(int loops) {
        playing = true;
        System.out.println("sound: " + data.length + " bytes, gain " + gain + ", loops " + loops);
    }

    public void stop() {
        playing = false;
    }
}
