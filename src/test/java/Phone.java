import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host and presses its keys. */
final class Phone {

    /**
     * Never cleared, so a match can come from an earlier launch in the same JVM.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Starts Advp with the project's JAD, or with its lines replaced by the given ones. */
    static void start(String... jadLines) throws Exception {
        launch(jad(jadLines));
    }

    static void launch(String jad, String... args) throws Exception {
        final PrintStream out = System.out;
        // The game's prints still reach the console and are also captured for printed().
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
        // Five fixed options, the extra args, then the MIDlet class last: length is args + 6.
        String[] all = new String[args.length + 6];
        String[] head = {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "--propertiesjad", jad};
        System.arraycopy(head, 0, all, 0, 5);
        System.arraycopy(args, 0, all, 5, args.length);
        all[all.length - 1] = "Advp";
        Headless.main(all);
        // The portal reads its record first, then shows its menu (state 1).
        waitFor(() -> current() instanceof MyBilling && ((Number) field(MyBilling.class, "state")).intValue() == 1);
    }

    /** Starts the game from the portal and waits for its mode menu. */
    static NovelGameCanvas game() throws Exception {
        start();
        fire();
        waitFor(() -> current() instanceof NovelGameCanvas && NovelGameCanvas.menuState == 3);
        return (NovelGameCanvas) current();
    }

    /** Presses fire until the condition holds, as a player reading on would. */
    static void readUntil(Callable<Boolean> condition) throws Exception {
        // At most 60 presses, then an ordinary wait, so a condition that is never met times out
        // instead of looping.
        for (int i = 0; i < 60 && !condition.call(); i++) {
            fire();
        }
        waitFor(condition);
    }

    static String jad(String... lines) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("Advp.jad")), StandardCharsets.UTF_8);
        for (String line : lines) {
            // The key keeps its colon; the old line is removed and the new one appended at the
            // end.
            String key = line.substring(0, line.indexOf(':') + 1);
            text = text.replaceAll("(?m)^" + key + ".*\n", "") + line + "\n";
        }
        File f = File.createTempFile("advp", ".jad");
        f.deleteOnExit();
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f.getPath();
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static boolean ended() {
        // Counts as ended once the current MIDlet is not an Advp, and also when there is none.
        return !(midlet() instanceof Advp);
    }

    static Displayable current() {
        MIDlet m = midlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    static int code(int gameAction) {
        // Key codes depend on the device, so game actions are mapped through the canvas on screen.
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    /** Presses and releases a key on the canvas on screen, then gives its thread time to read it. */
    static void key(int keyCode) {
        Displayable d = current();
        // The portal gets a fixed 60 ms hold; the game canvas keeps the key down until a frame has
        // latched it.
        if (d instanceof MyBilling) {
            ((MyBilling) d).keyPressed(keyCode);
            sleep(60);
            ((MyBilling) d).keyReleased(keyCode);
        } else {
            ((NovelGameCanvas) d).keyPressed(keyCode);
            sleep(60);
            // A loaded machine can be slower than the hold: keep the key down until a frame has latched it.
            for (int i = 0; i < 100 && !latched(); i++) {
                sleep(20);
            }
            ((NovelGameCanvas) d).keyReleased(keyCode);
        }
        // Lets the screen react to the release before the next step.
        sleep(200);
    }

    static boolean latched() {
        // Latched once keyBits holds every raw bit and neither soft key flag is still set.
        return (NovelGameCanvas.keyBits & NovelGameCanvas.rawKeyBits) == NovelGameCanvas.rawKeyBits
                && !NovelGameCanvas.leftKeyPressed && !NovelGameCanvas.rightKeyPressed;
    }

    static void action(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            key(code(gameAction));
        }
    }

    static void fire() {
        action(Canvas.FIRE, 1);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second limit, polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static boolean printed(String text) {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8).contains(text);
    }

    /** A private field of the game's: static when given a class, else of the given object. */
    static Object field(Object owner, String name) throws Exception {
        // Static fields are read with a null receiver.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static byte[] record(String store, int id) throws Exception {
        // With false the store must already exist; a missing one throws instead of being created.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
