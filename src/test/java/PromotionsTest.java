/*
 * The JAD line MIDxlet-CALLOUT: N drops the service row, so the cursor passes over index 3. The
 * promotions row, index 2, opens sub page 2, and fire there prints its page address and ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PromotionsTest {

    static int menuIndex() throws Exception {
        return ((Number) Phone.field(MyBilling.class, "menuIndex")).intValue();
    }

    @Test
    public void withoutCalloutTheServiceRowIsSkippedAndPromotionsOpensItsPage() throws Exception {
        Phone.start("MIDxlet-CALLOUT: N");
        Phone.action(Canvas.DOWN, 3);
        assertEquals(4, menuIndex());
        Phone.action(Canvas.UP, 1);
        assertEquals(2, menuIndex());
        Phone.fire();
        assertEquals(2, ((Number) Phone.field(MyBilling.class, "subPage")).intValue());
        Phone.fire();
        Phone.waitFor(() -> Phone.printed("http://localhost/wap?page=promo&gameid=advp"));
        Phone.waitFor(Phone::ended);
    }
}
