/*
 * Static drawing and sound helpers for the game, subclassing SoundPlayer so they can reach its
 * protected player methods. Most drawing calls pass straight through to Graphics. playSound adds a
 * layer on top: it remembers the last looping music track and filters requests by the soundOn and
 * musicOn switches before handing off to SoundPlayer.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import iScreen.SoundPlayer;

public class DrawUtil extends SoundPlayer {

    public static boolean soundOn = true;
    public static boolean vibrateOn = true;
    private static byte lastSoundId = -1;
    public static boolean musicOn = true;
    private static Random random = new Random();

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * If drawRegion throws, for example on a region outside the image, the whole image is drawn at
     * the destination instead and the position is printed.
     */
    public static final void drawSubImage(Graphics g, Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        try {
            drawRegion(g, img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
        } catch (Throwable e) {
            g.drawImage(img, x_dest, y_dest, anchor);
            System.out.println("(x, y) = " + x_dest + ", " + y_dest);
        }
    }

    public static void drawString(Graphics g, String txt, int x, int y, int anchor) {
        g.drawString(txt, x, y, anchor);
    }

    /**
     * Draws the text three times, offset left, up and up-left, so the caller can draw the main
     * text on top for a one-pixel shadow. The colour is whatever the Graphics already holds.
     */
    public static void drawTextShadowUpLeft(Graphics g, String txt, int x, int y, int anchor) {
        g.drawString(txt, x - 1, y - 1, anchor);
        g.drawString(txt, x, y - 1, anchor);
        g.drawString(txt, x - 1, y, anchor);
    }

    public static void drawTextShadowDownRight(Graphics g, String txt, int x, int y, int anchor) {
        g.drawString(txt, x + 1, y + 1, anchor);
        g.drawString(txt, x, y + 1, anchor);
        g.drawString(txt, x + 1, y, anchor);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static void clear(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        fillRect(g, x, y, width, height);
    }

    public static void fillAndDrawRect(Graphics g, int x, int y, int width, int height, int fillColor, int drawColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        
        g.setColor(drawColor);
        // Under MIDP, drawRect covers width+1 by height+1 pixels, so the outline reaches one pixel
        // past the fill on the right and bottom.
        g.drawRect(x, y, width, height);
    }

    /**
     * Adds a leading slash and ".png", so "logo" loads "/logo.png". Returns null if the image
     * cannot be created.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage("/" + path + ".png");
        } catch (Throwable e) {
        }
        return img;
    }

    public static void loadSounds(String[] soundNames) {
        setSoundNames(soundNames);
        preparePlayers();
    }

    public static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void setVolume2(int value) {
        setVolume(value);
    }

    // soundId -1 replays the remembered looping music; type 0 is music
    public static void playSound(byte type, byte soundId, int loopCount) {

        // The track is remembered before the on/off checks, so a track requested while music is
        // off can still be resumed later with id -1. Example: playSound(0, 3, -1) records 3, and a
        // later playSound(0, -1, 1) plays 3 with loop count 1. A type-0 call with any other loop
        // count clears the memory.
        if (soundId == -1) {
            if (lastSoundId == -1)
                return;
            soundId = lastSoundId;

        }else {
           if(type == 0)
           {
                if(loopCount == -1)
                {
                    lastSoundId = soundId;
                }else
                {
                    lastSoundId = -1;
                }                
           }
        }        

        if(soundOn == false)
            return;

        if(type == 0 && musicOn == false)
            return;

        // Non-music sounds play only while musicOn is false. SoundPlayer.playSound stops whatever
        // is current, so an effect would otherwise cut off the music.
        if(type != 0 && musicOn == true)
            return;

        playSoundLoop(type, soundId, loopCount);
    }

    public static void stopSound2() {
        stopSound();
    }
}
