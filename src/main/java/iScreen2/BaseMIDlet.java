package iScreen2;

import javax.microedition.lcdui.Canvas;

import iScreen.SoftKey.SoftKeyMIDlet;

/**
 * The game's MIDlet base; it adds the soft key bits and the per-frame hook to SoftKeyMIDlet.
 */
public abstract class BaseMIDlet extends SoftKeyMIDlet {

    /**
     * Soft key bits reported to the canvas: 0x20000 for left and 0x40000 for right. The canvas
     * reads and clears them each frame.
     */
    public static int keyEvent = 0;

    /**
     * Called by the canvas once per frame, after its update and render.
     */
    public void tick(Canvas canvas) {
    }
}
