/*
 * Starts the game from the portal with script.bin renamed away, so loading fails and the canvas
 * reaches menu state 104. The file is then put back. The left soft key (-6) brings the mode menu,
 * state 3, with the labels 選項 and 離開, and the right soft key (-7) ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class BootTest {

    /** Hides the script from the game's class path until restore is called. */
    static File hideScript() throws Exception {
        File script = new File(NovelGameCanvas.class.getResource("/script.bin").toURI());
        // Asserting the rename makes a file that cannot be moved fail the test here, rather than
        // letting the game load it.
        assertTrue(script.renameTo(new File(script.getPath() + ".hidden")));
        return script;
    }

    static void restore(File script) {
        new File(script.getPath() + ".hidden").renameTo(script);
    }

    static void failsToLoad() throws Exception {
        Phone.start();
        Phone.fire();
        Phone.waitFor(() -> Phone.current() instanceof NovelGameCanvas && NovelGameCanvas.menuState == 104);
    }

    @Test
    public void withoutItsScriptTheGameRetriesThenShowsTheModeMenuWhoseRightKeyQuits() throws Exception {
        File script = hideScript();
        try {
            failsToLoad();
        } finally {
            restore(script);
        }
        Phone.key(-6);
        Phone.waitFor(() -> NovelGameCanvas.menuState == 3);
        assertArrayEquals(new String[] {"選項", "離開"}, (String[]) Phone.field(iScreen.SoftKey.SoftKeyMIDlet.class, "softKeyLabels"));
        Phone.key(-7);
        Phone.waitFor(Phone::ended);
    }
}
