// Stand-in for the Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves. The
// phone's tone player is a device: this keeps the data, gain and whether it plays; no audio.
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int gain;
    private boolean playing = false;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * This only marks playing and ignores loop, where the Nokia class plays the tone that many
     * times.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
