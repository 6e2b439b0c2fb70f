/*
 * Checks the novel engine's rules on a NovelGameCanvas that is built but never put on screen. Each
 * case writes a small Script into the canvas's static script fields, runs it through executeOp,
 * and reads back the static variables, state and active-op slots. Text-box frames are stepped by
 * hand with drawTextBox and updateActiveOp, and key presses are made by setting the key bit fields
 * directly. Because all of this is static, each test sets or resets what it reads. The save test
 * writes the emulator's real RS_NAME store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's rules, run on a canvas of the real MIDlet's classes while the portal is shown. */
public class EngineRulesTest {

    /**
     * One canvas is shared by every test, and its state lives in static fields, so a test sees
     * another's leftovers unless it resets them.
     */
    static NovelGameCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        canvas = new NovelGameCanvas();
        // Drawing goes to a 240 by 240 off-screen image, so text and sprites render with no canvas
        // shown.
        NovelGameCanvas.frameGraphics = Image.createImage(240, 240).getGraphics();
        // Labels 1 and 2 point at 100 and 200, so the position after a jump shows which label was
        // taken.
        NovelGameCanvas.labelOffsets[1] = 100;
        NovelGameCanvas.labelOffsets[2] = 200;
    }

    static void run(Script script) {
        NovelGameCanvas.scriptData = script.bytes();
        NovelGameCanvas.scriptPos = 0;
        // -1 marks an empty slot; clearing every slot keeps an op left active by an earlier test
        // out of slot 0.
        Arrays.fill(NovelGameCanvas.activeOps, -1);
        canvas.executeOp();
    }

    /** Where the conditional jump "variable 1 cmp value" goes, variable 1 being 5. */
    static int jump(int cmp, int value) {
        NovelGameCanvas.variables[1] = 5;
        // Opcode 1 takes variable 1, the comparison, the value, then the label for when the test
        // holds and the label for when it fails.
        run(new Script().op(1, 1, cmp, value, 1, 2));
        return NovelGameCanvas.scriptPos;
    }

    @Test
    public void theConditionalJumpComparesSixWays() {
        // Each row is cmp, value, expected position. With variable 1 at 5: cmp 0 holds for 5 only;
        // 1 and 2 hold for 4 but not 5; 3 holds for 6 but not 5; 4 holds for 5 but not 6; 5 holds
        // for 5 but not 4. Cmp 6 does not hold here and lands on label 2.
        int[][] cases = {{0, 5, 100}, {0, 4, 200}, {1, 4, 100}, {1, 5, 200}, {2, 4, 100}, {2, 5, 200},
                {3, 6, 100}, {3, 5, 200}, {4, 5, 100}, {4, 6, 200}, {5, 5, 100}, {5, 4, 200}, {6, 5, 200}};
        for (int[] c : cases) {
            assertEquals("cmp " + c[0] + " with " + c[1], c[2], jump(c[0], c[1]));
        }
        // A negative value names a variable.
        NovelGameCanvas.variables[7] = 5;
        // Value -7 reads variable 7, which is 5, so cmp 0 holds and the jump goes to 100.
        assertEquals(100, jump(0, -7));
    }

    @Test
    public void arithmeticAndRandomSetVariables() {
        // Opcode 4 on variable 3, starting at 20, with 7: 0 sets it to 7, 1 adds (27), 2 subtracts
        // (13), 3 multiplies (140), 4 keeps the integer quotient 2, and 5 keeps the remainder 6.
        int[][] cases = {{0, 7, 7}, {1, 7, 27}, {2, 7, 13}, {3, 7, 140}, {4, 7, 2}, {5, 7, 6}};
        for (int[] c : cases) {
            NovelGameCanvas.variables[3] = 20;
            run(new Script().op(4, 3, c[0], c[1]));
            assertEquals("op " + c[0], c[2], NovelGameCanvas.variables[3]);
        }
        NovelGameCanvas.variables[3] = 20;
        NovelGameCanvas.variables[4] = 3;
        // -4 names variable 4, so 20 + 3 gives 23.
        run(new Script().op(4, 3, 1, -4));
        assertEquals(23, NovelGameCanvas.variables[3]);

        boolean[] seen = new boolean[3];
        for (int i = 0; i < 300; i++) {
            // Opcode 5 sets variable 3 to a random number from 1 to 3. A 0 or a 4 would index
            // outside seen and fail, and 300 draws make a missed value very unlikely.
            run(new Script().op(5, 3, 1, 3));
            seen[NovelGameCanvas.variables[3] - 1] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true}, seen);
    }

    static void frames(int n) {
        // Each frame draws the text box and then updates the op in slot 0 once, so typing advances
        // one frame at a time.
        for (int i = 0; i < n; i++) {
            canvas.drawTextBox();
            canvas.updateActiveOp(0);
        }
    }

    static void press(int bits) {
        // Clearing the previous bits makes the key a fresh press for this one update. Afterwards
        // keyBits is 0 and lastKeyBits holds the key, so the next frame sees it as released rather
        // than pressed again.
        NovelGameCanvas.lastKeyBits = 0;
        NovelGameCanvas.keyBits = bits;
        canvas.updateActiveOp(0);
        NovelGameCanvas.lastKeyBits = bits;
        NovelGameCanvas.keyBits = 0;
    }

    @Test
    public void theTextBoxPausesAtItsMarkerAndClosesOnFireAtTheEnd() {
        // Text speed 2, no keys held, and a known savedPos so the log entry can be checked;
        // clearHistory empties the log first.
        NovelGameCanvas.seLevel = 2;
        NovelGameCanvas.keyBits = 0;
        NovelGameCanvas.lastKeyBits = 0;
        NovelGameCanvas.savedPos = 42;
        canvas.clearHistory();
        // Opcode 20 with its four arguments and its text; while the message is up, slot 0 holds
        // 20.
        run(new Script().op(20, 1, 1, 8, 150).text("一二三.四五六").op(-1));
        assertEquals(20, NovelGameCanvas.activeOps[0]);
        frames(40);
        // Typing stops at the marker, before the end of the text.
        assertTrue(NovelGameCanvas.state[204] != 0);
        // state[201] is the typing position, held at 5 while the pause flag in state[204] is set.
        assertEquals(5, NovelGameCanvas.state[201]);
        // Fire, bit 0x10000, clears the pause so typing goes on.
        press(0x10000);
        assertEquals(0, NovelGameCanvas.state[204]);
        frames(40);
        assertTrue(NovelGameCanvas.state[201] >= NovelGameCanvas.state[202]);
        assertEquals(20, NovelGameCanvas.activeOps[0]);
        // Down pages on like fire; the finished message goes into the log.
        press(0x8000);
        // Closing frees slot 0, and the log's first entry is the savedPos set above, 42.
        assertEquals(-1, NovelGameCanvas.activeOps[0]);
        assertEquals(42, NovelGameCanvas.history[0]);

        // Fire while typing shows the whole text at once.
        run(new Script().op(20, 1, 1, 8, 150).text("一二三四五六七八").op(-1));
        frames(1);
        press(0x10000);
        // After one frame, fire moves the position straight to one below the end value in
        // state[202].
        assertEquals(NovelGameCanvas.state[202] - 1, NovelGameCanvas.state[201]);
    }

    @Test
    public void aSavedSlotLoadsBackTheSamePositionVariablesAndState() {
        byte[] settings = {100, 2, 2};
        // Record 1 holds three setting bytes, records 2 and 3 are empty, and record 4 is 3744
        // bytes, three slots of 1248.
        canvas.ensureRecord("RS_NAME", 1, 3, settings);
        canvas.ensureRecord("RS_NAME", 2, 0, null);
        canvas.ensureRecord("RS_NAME", 3, 0, null);
        canvas.ensureRecord("RS_NAME", 4, 3744, null);
        canvas.resetState();
        // These values can be told apart after the round trip: savedPos 0x12345 is above 16 bits,
        // variable 1 is negative, 70000 does not fit in a short, and variable 64 lies outside the
        // saved range.
        NovelGameCanvas.savedPos = 0x12345;
        NovelGameCanvas.variables[1] = -2;
        NovelGameCanvas.variables[63] = 70000;
        NovelGameCanvas.variables[64] = 9;
        NovelGameCanvas.state[19] = 1;
        NovelGameCanvas.state[186] = 37;
        NovelGameCanvas.state[240] = 1;
        int[] variables = NovelGameCanvas.variables.clone();
        int[] state = NovelGameCanvas.state.clone();
        // Writes slot 1 of the three, whose bytes start at 1248 in record 4.
        assertTrue(canvas.saveGame(3, 1));

        byte[] r = canvas.readRecord("RS_NAME", 4);
        // The chapter sits at byte 332 and the month at 1224 of the slot; other slots stay empty.
        assertEquals(1, r[1248 + 335]);
        // Slot 1's month byte is r[2475] and holds this month, 1 to 12, while slot 0's r[1227] and
        // slot 2's r[3723] stay 0.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, r[1248 + 1227]);
        assertEquals(0, r[1227]);
        assertEquals(0, r[2 * 1248 + 1227]);

        // Wiping the state and variables 63 and 64 first means the load, not leftovers, supplies
        // every value checked below.
        canvas.resetState();
        NovelGameCanvas.variables[63] = 0;
        NovelGameCanvas.variables[64] = 0;
        assertTrue(canvas.loadGame(3, 1));
        assertEquals(0x12345, NovelGameCanvas.scriptPos);
        assertArrayEquals(Arrays.copyOfRange(variables, 1, 64), Arrays.copyOfRange(NovelGameCanvas.variables, 1, 64));
        // Variables from 64 up are not part of a slot.
        assertEquals(0, NovelGameCanvas.variables[64]);
        // Entries 201 to 204 of the text box come back as 0 after the load, so the expected copy
        // zeroes them.
        state[201] = state[202] = state[203] = state[204] = 0;
        assertArrayEquals(state, NovelGameCanvas.state);
    }

    @Test
    public void spritesDrawWhileBlinkingTalkingOrScrollingInFromAnImageNotPreloaded() {
        canvas.resetState();
        // Sprite 0 blinks and talks. Sprite 1 is id 150, image 24, loaded only when drawn (chr24
        // is test data), and scrolls in.
        run(new Script().op(110, 0, 100, 0, 0, 0, 80, 40).op(112, 0, 1).op(113, 0, 1).op(10, 1, 150, 0, 11, 1, 80, 40));
        // There is no assertion: the test passes if four frames draw without throwing, and the
        // resetState after them clears the sprites for the other tests.
        for (int i = 0; i < 4; i++) {
            canvas.drawSprites();
        }
        canvas.resetState();
    }

    @Test
    public void clampValueWrapsOrStops() {
        // The arguments are value, low, high and wrap. With wrapping, 3 past 2 comes round to 0
        // and -1 to 2. Without it they stop at 2 and 0. A value of 1 is inside the range and
        // stays.
        assertEquals(0, NovelGameCanvas.clampValue(3, 0, 2, true));
        assertEquals(2, NovelGameCanvas.clampValue(-1, 0, 2, true));
        assertEquals(2, NovelGameCanvas.clampValue(3, 0, 2, false));
        assertEquals(0, NovelGameCanvas.clampValue(-1, 0, 2, false));
        assertEquals(1, NovelGameCanvas.clampValue(1, 0, 2, true));
    }

    @Test
    public void decodeUtf8DropsTheZeroPadding() throws Exception {
        byte[] b = {'x', (byte) 0xE5, (byte) 0xAD, (byte) 0x97, 0, 0, 'y'};
        // Offset 1 and length 5 cover the three bytes of 字 and two zero bytes, which are dropped.
        assertEquals("字", NovelGameCanvas.decodeUtf8(b, 1, 5));
        // Length 6 reaches the y, so the zeros before it are kept: only zeros at the end are
        // dropped.
        assertEquals("字\0\0y", NovelGameCanvas.decodeUtf8(b, 1, 6));
    }
}
