/*
 * Fire on the fourth portal row must print the service line's tel: address and then end the
 * MIDlet.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CustomerServiceTest {

    @Test
    public void customerServiceDialsTheServiceLine() throws Exception {
        Phone.start();
        Phone.action(Canvas.DOWN, 3);
        Phone.fire();
        Phone.waitFor(() -> Phone.printed("tel:0200000000"));
        Phone.waitFor(Phone::ended);
    }
}
