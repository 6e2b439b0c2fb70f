/*
 * Drives the portal of the real MIDlet through Phone and reads MyBilling's private statics by
 * reflection. The menu index stops at 0 and 5. Sub page 4 returns to the menu (state 1) on a digit
 * key. Sub page 5 asks before ending: its second choice goes back and its first ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AboutAndExitTest {

    static int get(String name) throws Exception {
        return ((Number) Phone.field(MyBilling.class, name)).intValue();
    }

    @Test
    public void aboutReturnsOnAnyKeyAndExitAsksFirst() throws Exception {
        Phone.start();
        // The menu stops at its ends.
        Phone.action(Canvas.UP, 1);
        assertEquals(0, get("menuIndex"));
        Phone.action(Canvas.DOWN, 6);
        assertEquals(5, get("menuIndex"));

        Phone.action(Canvas.UP, 1);
        Phone.fire();
        assertEquals(4, get("subPage"));
        Phone.key(Canvas.KEY_NUM7);
        assertEquals(1, get("state"));

        // Five downs reach row 5 from anywhere, because the menu stops there.
        Phone.action(Canvas.DOWN, 5);
        Phone.fire();
        assertEquals(5, get("subPage"));
        // "否" goes back to the menu.
        Phone.action(Canvas.DOWN, 1);
        Phone.fire();
        assertEquals(1, get("state"));
        assertFalse(Phone.ended());

        Phone.action(Canvas.DOWN, 5);
        Phone.fire();
        Phone.fire();
        Phone.waitFor(Phone::ended);
    }
}
