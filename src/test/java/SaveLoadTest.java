/*
 * Plays to a message, saves slot 0 with the save soft key and slot 1 from the options, then
 * returns to the title and loads slot 0. The load must bring back the position, the variable set
 * by the later choice, the background, the sprite and the music as they were when slot 0 was
 * saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SaveLoadTest {

    /**
     * Each slot is 1248 bytes of record 4, and a non-zero month byte at offset 1227 marks a
     * written slot.
     */
    static int month(int slot) throws Exception {
        byte[] r = Phone.record("RS_NAME", 4);
        return r[1248 * slot + 1227];
    }

    @Test
    public void savedSlotsLoadBackWhereTheStoryWas() throws Exception {
        Phone.game();
        Phone.fire();
        Phone.readUntil(() -> NovelGameCanvas.currentText != null && NovelGameCanvas.currentText.startsWith("「好大"));
        Phone.waitFor(() -> NovelGameCanvas.eventPending);
        // The position that loading the first slot should return to.
        int savedAt = NovelGameCanvas.savedPos;

        // The save soft key opens the slots; fire writes the first one, fire again goes back.
        Phone.key(-6);
        assertEquals(8, NovelGameCanvas.sceneId);
        Phone.fire();
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, month(0));
        Phone.fire();
        assertEquals(2, NovelGameCanvas.sceneId);

        Phone.readUntil(() -> NovelGameCanvas.state[6] != 0);
        // The first fire shows the highlight on the first answer and the second takes it, setting
        // variable 1 to 1.
        Phone.fire();
        Phone.fire();
        assertEquals(1, NovelGameCanvas.variables[1]);
        Phone.waitFor(() -> NovelGameCanvas.eventPending);

        // The options' save item: "是", then the second slot.
        Phone.key(-7);
        assertEquals(4, NovelGameCanvas.sceneId);
        // Left moves to 是 before fire; down then picks slot 1.
        Phone.action(Canvas.LEFT, 1);
        Phone.fire();
        Phone.action(Canvas.DOWN, 1);
        Phone.fire();
        assertTrue(month(1) != 0);
        assertEquals(0, month(2));
        Phone.fire();
        // Back to the title.
        Phone.action(Canvas.DOWN, 3);
        Phone.action(Canvas.LEFT, 1);
        Phone.fire();
        assertEquals(3, NovelGameCanvas.menuState);

        // Load the first slot from the mode menu.
        Phone.action(Canvas.DOWN, 1);
        Phone.fire();
        assertEquals(7, NovelGameCanvas.sceneId);
        Phone.fire();
        // Loading slot 0 brings variable 1 back to 0, its value before the choice.
        assertEquals(0, NovelGameCanvas.variables[1]);
        assertEquals(savedAt, NovelGameCanvas.scriptPos);
        assertEquals(36, NovelGameCanvas.state[186]);
        assertEquals(0, NovelGameCanvas.state[24 + 20]);
        Phone.fire();
        Phone.waitFor(() -> NovelGameCanvas.currentText.startsWith("「好大"));
        Player[] players = (Player[]) Phone.field(iScreen.SoundPlayer.class, "players");
        Phone.waitFor(() -> players[0].getState() == Player.STARTED);
    }
}
