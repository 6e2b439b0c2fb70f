import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MessageLogTest {

    static void shows(String start) throws Exception {
        Phone.waitFor(() -> NovelGameCanvas.currentText.startsWith(start));
    }

    @Test
    public void upStepsBackThroughTheLogAndDownReturnsToTheStory() throws Exception {
        Phone.game();
        Phone.fire();
        Phone.readUntil(() -> NovelGameCanvas.currentText != null && NovelGameCanvas.currentText.startsWith("我點點頭"));
        Phone.waitFor(() -> NovelGameCanvas.eventPending);
        // Up opens the log on the message before this one.
        Phone.action(Canvas.UP, 1);
        // Scene 9 is the log view; scene 2 is the story.
        assertEquals(9, NovelGameCanvas.sceneId);
        shows("「雨停了");
        // The oldest message since the choice is as far back as it goes.
        Phone.action(Canvas.UP, 2);
        shows("「那麼");
        Phone.action(Canvas.DOWN, 1);
        shows("「雨停了");
        // Down past the newest logged message leaves the log.
        Phone.action(Canvas.DOWN, 1);
        assertEquals(2, NovelGameCanvas.sceneId);
        shows("我點點頭");
    }
}
