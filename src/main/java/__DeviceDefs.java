/**
 * Device-tuned constants: RGB colours for text, selection, background, lines and options, font
 * size codes with FONT_SIZE choosing the default, the FGap spacing used to place soft key labels,
 * and a host string.
 */
public interface __DeviceDefs {

    public static final int FONT_COLOR = 0xffffff;
    public static final int SELECT_COLOR = 0x0000ff;
    public static final int BACK_COLOR = 0xff4fa7;
    public static final int LINE_COLOR = 0x808080;
    public static final int OPTION_COLOR = 0x0;

    public static final byte FONT_SIZE_DEFAULT = 0;
    public static final byte FONT_SIZE_LARGE = 1;
    public static final byte FONT_SIZE_MEDIUM = 2;
    public static final byte FONT_SIZE_SMALL = 3;
    public static final byte FONT_SIZE = FONT_SIZE_DEFAULT;

    public static final int FGap = 2;
    public static final int messageHeadXUNIT = 1;

    public static final String noConnectUrl = "play.vendor.example";
}
