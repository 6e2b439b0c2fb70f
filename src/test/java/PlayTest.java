import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aNewGamePlaysTheScriptToTheEndAndFollowsTheChoice() throws Exception {
        Phone.game();
        Phone.fire();
        // Scene 2 is the story.
        assertEquals(2, NovelGameCanvas.sceneId);
        Phone.readUntil(() -> NovelGameCanvas.state[6] != 0);
        // The background, the sprite and the music have started.
        assertEquals(36, NovelGameCanvas.state[186]);
        assertEquals(0, NovelGameCanvas.state[24 + 20]);
        assertEquals(0, NovelGameCanvas.state[237]);
        // The first key shows the highlight, the second moves it, fire picks the second answer.
        Phone.action(Canvas.DOWN, 2);
        Phone.fire();
        // Variable 1 holds the chosen answer, 2 for the second.
        assertEquals(2, NovelGameCanvas.variables[1]);
        int random = NovelGameCanvas.variables[2];
        // The script draws variable 2 in 1..3 and copies it into variable 3.
        assertTrue(1 <= random && random <= 3);
        assertEquals(random, NovelGameCanvas.variables[3]);
        // The conditional jump took the branch of variable 1.
        Phone.waitFor(() -> NovelGameCanvas.currentText != null && NovelGameCanvas.currentText.startsWith("「咦"));
        Phone.readUntil(() -> NovelGameCanvas.state[19] == 2);
        assertEquals(37, NovelGameCanvas.state[186]);
        // The end of the script returns to the title, scene 1, with the mode menu.
        Phone.readUntil(() -> NovelGameCanvas.sceneId == 1);
        assertEquals(3, NovelGameCanvas.menuState);
    }
}
