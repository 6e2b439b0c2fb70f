package iScreen.SoftKey;

import javax.microedition.lcdui.Canvas;

public abstract class SoftKeyCanvas extends Canvas {

    /**
     * These are static, so the most recently built canvas sets the size for all code.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] imageBufferA = null;
    public static byte[] imageBufferB = null;
    /**
     * Device-specific soft key codes that the canvas maps to -6 (left) and -7 (right).
     */
    public static int[] leftKeyCodes = null;
    public static int[] rightKeyCodes = null;

    /** Creates a new instance of SoftKeyCanvas */
    public SoftKeyCanvas() {
        //Get FullScreen mode
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }
}
