/*
 * Opens the options page (scene 4) from the title with the left soft key and from the story with
 * the right one. It changes the music volume and text speed with left and right, then checks the
 * live values, the settings kept in record 1 of RS_NAME, and the slower typing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {

    static int volume() throws Exception {
        return (Integer) Phone.field(iScreen.SoundPlayer.class, "volumeLevel");
    }

    @Test
    public void levelsChangeAreKeptAndApplyFromTheTitleAndTheStory() throws Exception {
        Phone.game();
        // From the title: music volume, then text speed.
        Phone.key(-6);
        assertEquals(4, NovelGameCanvas.sceneId);
        Phone.action(Canvas.RIGHT, 1);
        assertEquals(100, volume());
        Phone.action(Canvas.DOWN, 1);
        Phone.action(Canvas.LEFT, 2);
        assertEquals(0, NovelGameCanvas.seLevel);
        Phone.key(-6);
        assertEquals(1, NovelGameCanvas.sceneId);
        // The second byte of record 1 follows the volume level, 3 here for volume 100 and 0 later
        // for volume 0; the third byte is the text speed.
        assertArrayEquals(new byte[] {100, 3, 0}, Phone.record("RS_NAME", 1));

        // From the story the save item comes first.
        Phone.fire();
        Phone.waitFor(() -> NovelGameCanvas.eventPending);
        Phone.key(-7);
        assertEquals(4, NovelGameCanvas.sceneId);
        Phone.action(Canvas.DOWN, 1);
        Phone.action(Canvas.LEFT, 3);
        assertEquals(0, volume());
        Phone.key(-6);
        assertEquals(2, NovelGameCanvas.sceneId);
        assertArrayEquals(new byte[] {100, 0, 0}, Phone.record("RS_NAME", 1));
        // Speed 0 waits three frames between characters.
        Phone.fire();
        // state[203] is sampled every millisecond for up to three seconds, and the largest value
        // seen is taken as the wait between characters.
        int wait = 0;
        for (long end = System.currentTimeMillis() + 3000; wait < 3 && System.currentTimeMillis() < end;) {
            wait = Math.max(wait, NovelGameCanvas.state[203]);
            Phone.sleep(1);
        }
        assertEquals(3, wait);
    }
}
