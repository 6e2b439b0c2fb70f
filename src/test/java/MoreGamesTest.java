/*
 * Portal row 1 opens sub page 1, whose second choice returns to the menu (state 1). Opening the
 * row again and firing twice prints the games page address and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesGoesBackOrOpensItsPage() throws Exception {
        Phone.start();
        Phone.action(Canvas.DOWN, 1);
        Phone.fire();
        assertEquals(1, ((Number) Phone.field(MyBilling.class, "subPage")).intValue());
        // "返回" is the second choice.
        Phone.action(Canvas.DOWN, 1);
        Phone.fire();
        assertEquals(1, ((Number) Phone.field(MyBilling.class, "state")).intValue());

        Phone.action(Canvas.DOWN, 1);
        Phone.fire();
        Phone.fire();
        Phone.waitFor(() -> Phone.printed("http://localhost/wap?page=games&gameid=advp"));
        Phone.waitFor(Phone::ended);
    }
}
