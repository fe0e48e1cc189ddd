/*
 * Stand-in for the Nokia sound API, which no registry serves: the phone's sound device with no
 * audio output. It keeps the state that callers read: a tune plays for its nominal length, one
 * tenth of a second per byte of its data, times the loops asked for.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int gain = 255;
    private long playingUntil;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        playingUntil = 0;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loops) {
        if (data != null) {
            playingUntil = System.currentTimeMillis() + 100L * data.length * Math.max(1, loops);
        }
    }

    public void stop() {
        playingUntil = 0;
    }

    public int getState() {
        if (data == null) {
            return SOUND_UNINITIALIZED;
        }
        return System.currentTimeMillis() < playingUntil ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
