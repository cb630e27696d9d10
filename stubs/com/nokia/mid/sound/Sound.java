// Stand-in for the Nokia UI API class of this name, for running in MicroEmulator.
// It makes no sound: it only keeps the state that the game reads back.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    /** data is the sound in the given format; it is kept nowhere. */
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
