import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartGameTest {

    @Test
    public void startGameTakesOneTrialAndOpensTheGame() throws Exception {
        // A setting is read from its short name first.
        Phone.start("Network: Y");
        assertTrue(iScreen.SoftKey.SoftKeyMIDlet.networkEnabled);
        // One fire on the first screen starts the game.
        Phone.fire();
        // Read the record only after the game canvas shows.
        Phone.waitFor(() -> Phone.current() instanceof NovelGameCanvas);
        // The JAD grants 5 trials: one is taken and saved at byte 25 of the portal's record.
        assertEquals(4, Phone.record("__iscreen", 1)[25]);
    }
}
