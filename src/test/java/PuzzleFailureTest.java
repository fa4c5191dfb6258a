/*
 * Checks how the level-11 bomb fails in hard mode. Cutting the five wires out of order, or letting
 * the countdown run out, sets game mode 123. From there the left soft key goes to the main menu,
 * and FIRE reloads the save with the timer restarted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PuzzleFailureTest {
    /**
     * Both ways of failing must end in this mode, still on level 11.
     */
    static void failed() {
        Emulator.waitFor(() -> Emulator.num("gameMode") == 123, 5000);
        assertEquals(11, Emulator.num("level"));
    }

    @Test
    public void aWireOutOfOrderOrTheCountdownFailsTheLeftSoftKeyGoesToTheMenuAndFireRetriesFromTheSave() {
        Puzzle.resume(11, true, new int[] {42});
        Emulator.approach(Emulator.find(7, "frame", -1));
        WiresTest.arm();
        assertEquals(-1, Emulator.num("selectedColor")); // the final bomb: all five, in order
        WiresTest.cut(WiresTest.VIOLET);
        WiresTest.cut(WiresTest.VIOLET); // a cut wire again counts for nothing
        assertEquals(1, Emulator.num("colorIndex"));
        assertEquals(64, Emulator.num("gameMode"));
        assertNull(Emulator.get("currentString"));
        WiresTest.cut(0xFF0000); // the last of the five
        failed();
        Emulator.keys(Emulator.SOFT1);
        assertEquals(2, Emulator.num("gameMode"));
        Emulator.keys(Emulator.FIRE, Emulator.FIRE); // Play, Continue
        Emulator.waitFor(() -> Emulator.num("gameMode") == 64, 10000);
        assertEquals(11, Emulator.num("level"));
        Emulator.dismiss();
        assertTrue(Emulator.is("timerRunning"));
        // Backdates the start by 61 seconds, past the 60-second countdown, so the next frame
        // fails.
        Emulator.set("timerStart", System.currentTimeMillis() - 61000); // a minute gone by
        failed();
        // FIRE retries straight from the save, without passing through the menu.
        Emulator.keys(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.num("gameMode") == 64, 10000);
        assertEquals(11, Emulator.num("level"));
        assertTrue(Emulator.is("hardMode"));
        assertArrayEquals(new int[] {42}, Emulator.items());
        assertTrue(System.currentTimeMillis() - (Long) Emulator.get("timerStart") < 10000); // the countdown starts again
    }
}
