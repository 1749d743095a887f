/*
 * Loads short sound effects and one looping MIDI track once, at construction, then plays them on
 * request, each gated by its flag in Settings. Effects come from /sounds.ng as Nokia Sound objects
 * in WAV format; the title music is an MMAPI Player prefetched once and reused for every start and
 * stop. playSound remembers the last effect so that a new one cuts off the previous one if it is
 * still playing. A failure while loading is printed and leaves every later field unset.
 */
package sound;

import app.reel.Settings;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

    private Sound sounds[]; //game sounds
    private Player music; //game midi music
    private int lastEffect;

    public SoundPlayer() {
        Object o = null;
        InputStream is;
        try {
            is = getClass().getResourceAsStream("/sounds.ng");
            DataInputStream dis = new DataInputStream(is);

            // The file holds a sound count, then for each sound an int byte length and that many
            // bytes; the play methods use slots 0 to 5.
            int nrSounds = dis.readInt();
            sounds = new Sound[nrSounds];

            for (int i = 0; i < nrSounds; i++) {
                sounds[i] = readSound(dis, dis.readInt());
            }

            dis.close();

            is = getClass().getResourceAsStream("/title.mid");
            music = Manager.createPlayer(is, "audio/midi");
            music.prefetch();
            // A loop count of -1 repeats the track until it is stopped.
            music.setLoopCount(-1);
            is.close();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public final void playMusic() {
        if (music != null) {
            if (Settings.musicEnabled) {
                try {
                    music.start();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void stopMusic() {
        if (music != null) {
            try {
                // In MMAPI, stop pauses at the current position, so the next start in playMusic
                // resumes the track from there.
                music.stop();
            } catch (Exception e) {
            }
        }
    }

    private Sound readSound(DataInputStream dis, int size) throws IOException {
        byte[] data = new byte[size];

        for (int i = 0; i < size; i++) {
            data[i] = dis.readByte();
        }

        return new Sound(data, Sound.FORMAT_WAV);
    }

    public final boolean hasAudio() {
        return true;
    }

    public final boolean hasVibration() {
        return false;
    }

    /**
     * Maps obstacle types to sound slots: 1 plays slot 3, 4 plays slot 2, anything else slot 4.
     */
    public final void playObstacle(int type) {
        int finalId = 4;

        switch (type) {
            case 1:
                finalId = 3;
                break;
            case 4:
                finalId = 2;
                break;
        }
        playSound(finalId);
    }

    public final void playCatch() {
        playSound(1);
    }

    public final void playHurt() {
        playSound(0);
    }

    public final void playWin() {
        playSound(5);
    }

    private void playSound(int soundID) {
        // lastEffect is updated even when sound is off or playing fails, so the next call checks
        // the slot most recently requested.
        if (hasAudio() && Settings.soundEnabled) {
            try {
                if (sounds[lastEffect].getState() == Sound.SOUND_PLAYING) {
                    sounds[lastEffect].stop();
                }
                // A loop count of 1 plays the effect once.
                sounds[soundID].play(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        lastEffect = soundID;
    }

    public final void reset() {
    }

    public final void releaseMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
            }
            // Frees what prefetch acquired; it runs even when stop throws.
            music.deallocate();
        }
    }
}
