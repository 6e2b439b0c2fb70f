/*
 * One game, started once, plays short scripts of sound and flash commands. play waits for the idle
 * mode menu, swaps in the script with opcode -1 appended, and presses fire to start it. Each test
 * reads on to scene 1 at its end so the next one can start. The checks read the message,
 * SoundPlayer's music players and one pixel of the back buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Script commands of sound and flash, played by the running game from the mode menu. */
public class SoundAndFlashTest {

    static NovelGameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Phone.game();
    }

    static void play(Script script) throws Exception {
        Phone.waitFor(() -> NovelGameCanvas.sceneId == 1 && NovelGameCanvas.menuState == 3);
        NovelGameCanvas.scriptData = script.op(-1).bytes();
        Phone.fire();
    }

    static void shows(String text) throws Exception {
        Phone.waitFor(() -> text.equals(NovelGameCanvas.currentText) && NovelGameCanvas.eventPending);
    }

    static Player music(int track) throws Exception {
        return ((Player[]) Phone.field(iScreen.SoundPlayer.class, "players"))[track];
    }

    @Test
    public void aWaitOnMusicLastsUntilItEndsAndSkipsAMissingTrack() throws Exception {
        // Opcode 40 with track 1 and mode 2 holds the script until that track ends, so the first
        // message appears only after the music.
        play(new Script().op(40, 1, 2).op(20, 1, 0, 8, 150).text("甲").op(40, 5, 2).op(20, 1, 0, 8, 150).text("乙"));
        Phone.sleep(800);
        assertEquals(Player.STARTED, music(1).getState());
        assertNull(NovelGameCanvas.currentText);
        shows("甲");
        // Track 5 has no file: nothing to wait for.
        Phone.fire();
        shows("乙");
        Phone.readUntil(() -> NovelGameCanvas.sceneId == 1);
    }

    /** Waits until the frame's pixel at (120, 60) is near the given colour. */
    static void frameShows(int r, int g, int b) throws Exception {
        // The pixel is read again on each poll, and a channel within 2 of the target passes, to
        // allow for rounding.
        Image frame = (Image) Phone.field(canvas, "backBuffer");
        int[] rgb = new int[1];
        Phone.waitFor(() -> {
            frame.getRGB(rgb, 0, 1, 120, 60, 1, 1);
            return Math.abs((rgb[0] >> 16 & 0xFF) - r) <= 2 && Math.abs((rgb[0] >> 8 & 0xFF) - g) <= 2
                    && Math.abs((rgb[0] & 0xFF) - b) <= 2;
        });
    }

    @Test
    public void aFlashTintsTheFrame() throws Exception {
        // Before the flash the pixel must show the plain background colour, 0x60 0x70 0x80.
        play(new Script().op(111, 1, 0, 0, 0, 0).op(20, 1, 0, 8, 150).text("戊").op(32, 2, 0).op(20, 1, 0, 8, 150).text("己"));
        shows("戊");
        frameShows(0x60, 0x70, 0x80);
        Phone.fire();
        shows("己");
        // White over the background at 160 of 255.
        frameShows((0x60 * 95 + 255 * 160) / 255, (0x70 * 95 + 255 * 160) / 255, (0x80 * 95 + 255 * 160) / 255);
        Phone.readUntil(() -> NovelGameCanvas.sceneId == 1);
    }

    @Test
    public void aStopCommandStopsTheLoopingMusic() throws Exception {
        // Track 0 in mode 1 keeps playing past its message, and opcode 40 with track -1 then stops
        // it.
        play(new Script().op(40, 0, 1).op(20, 1, 0, 8, 150).text("丙").op(40, -1, 0).op(20, 1, 0, 8, 150).text("丁"));
        shows("丙");
        assertEquals(Player.STARTED, music(0).getState());
        Phone.fire();
        shows("丁");
        assertTrue(music(0).getState() != Player.STARTED);
        Phone.readUntil(() -> NovelGameCanvas.sceneId == 1);
    }
}
