/*
 * With the script hidden, the right soft key on the failure screen ends the MIDlet; finally
 * restores the script.
 */
import java.io.File;

import org.junit.Test;

public class LoadFailureTest {

    @Test
    public void theRightKeyEndsTheGameWhenTheScriptIsMissing() throws Exception {
        File script = BootTest.hideScript();
        try {
            BootTest.failsToLoad();
            Phone.key(-7);
            Phone.waitFor(Phone::ended);
        } finally {
            BootTest.restore(script);
        }
    }
}
