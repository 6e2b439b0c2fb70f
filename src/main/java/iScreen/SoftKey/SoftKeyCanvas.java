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

    /** Creates a new instance of SoftKeyCanvas */
    public SoftKeyCanvas() {
        //Get FullScreen mode
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }
}
