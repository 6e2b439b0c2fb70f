import javax.microedition.lcdui.Font;

public interface GameFonts {

    /**
     * The game font, in the size that __DeviceDefs.FONT_SIZE selects: default, large, medium or
     * small.
     */
    public static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            new int[] {Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL}[__DeviceDefs.FONT_SIZE]);
    /**
     * Another name for FONT; both refer to the same Font object.
     */
    public static final Font mainFont = FONT;
    public static final int fontHeight = FONT.getHeight();
    // One full-width character.
    public static final int CHAR_WIDTH = FONT.stringWidth("字");
    public static final int LINE_HEIGHT = fontHeight + 2;
    // Height of the ad strip below the game area.
    public static final int AD_HEIGHT = 40;
}
