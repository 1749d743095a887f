package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Stand-in for the Nokia UI API sound class, which no registry serves and MicroEmulator lacks. It
 * holds only the members SoundPlayer calls and plays the WAV bytes through the host's MMAPI
 * Player.
 */
public class Sound {
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private final Player player;

    /**
     * Only FORMAT_WAV is played; the bytes are a whole WAV file.
     */
    public Sound(byte[] data, int type) {
        try {
            // type is ignored here, unlike Nokia's class, which also plays FORMAT_TONE data.
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public int getState() {
        return player.getState() == Player.STARTED ? SOUND_PLAYING : SOUND_STOPPED;
    }

    /**
     * Plays the sound loop times from its start.
     */
    public void play(int loop) {
        try {
            player.setMediaTime(0);
            player.setLoopCount(loop);
            player.start();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
