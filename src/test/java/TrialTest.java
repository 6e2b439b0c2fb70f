import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TrialTest {

    /**
     * With one trial, the second start finds none left.
     */
    static final String TRIALS = "MIDxlet-TRIALTIMES: 1";

    /** The first start, in its own process: it takes the only trial and saves the record to disk. */
    public static void main(String[] args) throws Exception {
        Phone.launch(Phone.jad(TRIALS), "--rms", "file");
        Phone.fire();
        Phone.waitFor(() -> Phone.current() instanceof NovelGameCanvas);
        // Exit code 0 tells the test that this start reached the game.
        System.exit(0);
    }

    @Test
    public void theTrialRecordIsKeptAcrossStartsAndEndsTheTrialAtZero() throws Exception {
        File home = Files.createTempDirectory("advp-home").toFile();
        // A separate headless JVM runs main with the temporary home.
        Process first = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "TrialTest").inheritIO().start();
        assertEquals(0, first.waitFor());

        // Using the first process's home lets this start read the record it saved.
        System.setProperty("user.home", home.getPath());
        Phone.launch(Phone.jad(TRIALS), "--rms", "file");
        Phone.fire();
        // No trial is left: the trial-ended page (7) is shown instead of the game.
        Phone.waitFor(() -> ((Number) Phone.field(MyBilling.class, "subPage")).intValue() == 7);
        assertTrue(Phone.current() instanceof MyBilling);
        // Its first choice hands the download page to the phone and ends the MIDlet.
        Phone.fire();
        Phone.waitFor(() -> Phone.printed("http://localhost/download?gameid=advp"));
        Phone.waitFor(Phone::ended);
    }
}
