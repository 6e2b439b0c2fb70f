/*
 * Base MIDlet that, when constructed, connects SoundPlayer to this MIDlet's class and Display and
 * reads the TXT, DEBUG and Network application properties into static settings. It also holds the
 * static soft key state (labels, font, key masks) that subclasses and the canvas read.
 * initSoftKeys must run before any label is set or drawn.
 */
package iScreen.SoftKey;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import iScreen.SoundPlayer;

public abstract class SoftKeyMIDlet extends MIDlet {

    public static int fireKeyMask = 65568;
    public static int softLeftMask = 8208;
    public static int softRightMask = 4100;
    public static int clearKeyMask = 16448;
    public static int navKeyMask = 33024;
    /**
     * Union of the soft left, clear, soft right and navigation masks; fireKeyMask is not part of
     * it.
     */
    public static int allKeyMask = softLeftMask | clearKeyMask | softRightMask | navKeyMask;
    public static int pressedKey;
    protected static String[] softKeyLabels;
    public static byte textSize = 0;
    public static boolean debugMode = false;
    public static boolean networkEnabled = false;
    protected static Font softKeyFont;
    protected static int fontHeight = 0;
    protected static int labelWidth = 0;
    protected static int softKeyOffset = 0;
    protected static int softKeyIndex = 0;    
    protected boolean started = false;
    
    public SoftKeyMIDlet()
    {
        SoundPlayer.midletClass = getClass();
        SoundPlayer.display = Display.getDisplay(this);
		// A missing property makes getAppProperty return null and parsing throw. Each setting then
		// tries the same key with a "MIDlet-" prefix, and otherwise keeps its default.
		try {
			textSize = Byte.parseByte(getAppProperty("TXT"));
		} catch (Throwable t) {
			try {
				textSize = Byte.parseByte(getAppProperty("MIDlet-TXT"));
			} catch (Throwable t2) {
			}
		}
		try {
			// Only an uppercase 'Y' as the first character turns the flag on, so "yes" or "N"
			// leave it false. An empty value throws and moves on to the prefixed key.
			if (getAppProperty("DEBUG").charAt(0) == 'Y') {
				debugMode = true;
			}
		}
                catch (Throwable t) {
                    try {
			if (getAppProperty("MIDlet-DEBUG").charAt(0) == 'Y') {
				debugMode = true;
			}                        
                    } catch (Throwable t2) {
                    }
                }
		try {
			if (getAppProperty("Network").charAt(0) == 'Y') {
				networkEnabled = true;
			}
                } catch (Throwable t) {
                    try {
			if (getAppProperty("MIDlet-Network").charAt(0) == 'Y') {
				networkEnabled = true;
			}
                    } catch (Throwable t2) {
                    }
                }
    }

    public static void setSoftKeyFont(int fontSize, String leftLabel) {
        // Face and style are fixed, so only the size varies. labelWidth measures the given left
        // label in this font.
        softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        fontHeight = softKeyFont.getHeight();
        labelWidth = softKeyFont.stringWidth(leftLabel);
    }

    public void initSoftKeys(Canvas canvas) {
        // Replaces any earlier array, so labels set before this call are lost.
        softKeyLabels = new String[2];
    }

    public static void setSoftKeyLabel(int index, String label) {
        pressedKey = 0;
        // index must be 0 (drawn on the left) or 1 (drawn on the right). Null is stored as a
        // single space, so a set label is never null. pressedKey is cleared on every label change.
        softKeyLabels[index] = (label == null ? " " : label);
    }

    public void onCanvasShown(Canvas canvas) {
    }
}
