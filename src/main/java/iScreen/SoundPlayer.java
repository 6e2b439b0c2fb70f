/*
 * Keeps one MMAPI Player per named sound, built from resources found through midletClass, and
 * tracks which one is playing, so starting a sound first stops the previous one. setSoundNames
 * must run before preparePlayers, and preparePlayers before any playback. midletClass must also be
 * set; SoftKeyMIDlet's constructor sets it. A volume chosen with setVolume is applied to the
 * current player and to each player started afterwards.
 */
package iScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer {

    public static Class midletClass = null;
    public static Display display = null;
    public static String[] soundNames;
    private static Player[] players = null;
    private static byte currentPlayer = -1;
    /**
     * Both tables are indexed by a sound's type code; code 1 gives ".mid" and "audio/midi".
     */
    private static final String[] soundSuffixes = {"", ".mid", ".amr", ".wav", ".spf", ".mmf", ".txt"};
    private static final String[] soundMimeTypes = {"", "audio/midi", "audio/amr", "audio/wav", "", "", ""};
    private static byte[] soundTypes;
    public static boolean muted = false;
    private static int volumeLevel = -1;

    protected static final void setSoundNames(String[] names) {
        soundNames = new String[names.length];
        soundTypes = new byte[names.length];

        for (int i = 0; i < names.length; i++) {
            soundNames[i] = names[i];
            // Every sound gets type 1, so each name is loaded as a MIDI file.
            soundTypes[i] = 1;
        }
    }

    protected static final void preparePlayers() {
        if (soundNames == null) {
            return;
        }
        players = new Player[soundNames.length];
        // createPlayer catches its own errors and returns null, so one failed sound leaves a null
        // slot and the loop goes on.
        try {
            for (int i = 0; i < soundNames.length; i++) {
                players[i] = createPlayer((byte) i);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * id must be a valid index into the prepared players; a null slot is skipped without playing
     * anything.
     */
    protected static final void playSound(byte id, int repeat) {
        if (players == null) {
            return;
        }
        if (players[id] == null) {
            return;
        }
        stopSound();

        try {
            try {
                // Rewinding is tried on its own, so a player that cannot seek still starts from
                // wherever it was.
                players[id].setMediaTime(0L);
            } catch (Throwable t) {
            }
            players[id].setLoopCount(repeat);
            players[id].start();
            // -1 means no volume has been chosen, so the player's own level is left as it is.
            if (volumeLevel > -1) {
                try {
                    VolumeControl vc = (VolumeControl) players[id].getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(volumeLevel);
                    }
                } catch (Throwable t) {
                }
            }
            // Set only after start returns, so a player that failed to start is not recorded as
            // current.
            currentPlayer = id;
        } catch (Throwable t) {
        }
    }

    /**
     * type is ignored, so this is the same as playSound(id, repeat).
     */
    protected static final void playSoundLoop(byte type, byte id, int repeat) {
        playSound(id, repeat);
    }

    protected static final void stopSound() {
        try {
            if (currentPlayer != -1) {
                if (players[currentPlayer] != null) {
                    players[currentPlayer].stop();
                    // currentPlayer is cleared only when a player was actually stopped.
                    currentPlayer = -1;
                }
            }
        } catch (Throwable t) {
        }
    }

    public static final boolean isPlaying(byte id) {
        if (players[id] != null) {
            // This returns true only for a started player, and false otherwise, including for a
            // null slot.
            if (players[id].getState() == Player.STARTED) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    private static final Player createPlayer(byte id) {
        Player player = null;
        try {
            if (midletClass != null) {
                // Example: the name "theme" with type 1 opens the resource "/theme.mid" as
                // "audio/midi". Returns null if midletClass is unset or creation fails.
                player = Manager.createPlayer(midletClass.getResourceAsStream("/" + soundNames[id] + soundSuffixes[soundTypes[id]]), soundMimeTypes[soundTypes[id]]);
            }
        } catch (Throwable t) {
        }
        return player;
    }

    public static final void drawRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    protected static final void setVolume(int level) {
        // The level is stored even when nothing is playing, so the next playSound applies it.
        // MMAPI volume levels run from 0 to 100.
        volumeLevel = level;
        if (volumeLevel > -1) {
            if (currentPlayer != -1) {
                if (players[currentPlayer] != null) {
                    try {
                        VolumeControl vc = (VolumeControl) players[currentPlayer].getControl("VolumeControl");
                        if (vc != null) {
                            vc.setLevel(volumeLevel);
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }
}
