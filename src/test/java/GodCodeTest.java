/*
 * Resumes level 4 holding the five god items 8 to 12 and opens lock 37 on the altar. Four entries
 * of one god fail with string 266 and clear enteredCode. Entering gods 4, 3, 2 and then one more
 * gives 265 and flag 37. That uses up all items, parks the altar and unlocks the door whose frame
 * is 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GodCodeTest {
    @Test
    public void theFiveGodItemsOpenTheLockAWrongCodeClearsTheSlotsAndTheRightOneOpensTheDoors() {
        Puzzle.resume(4, false, new int[] {8, 9, 10, 11, 12});
        Object altar = Puzzle.enter(Emulator.find(51, "frame", -1), 37);
        Puzzle.leaveAndReturn(37, 37);
        Puzzle.press(Emulator.FIRE, 4); // one god four times: the fourth place checks
        Emulator.assertText(266);
        assertArrayEquals(new int[] {-1, -1, -1, -1}, (int[]) Emulator.get("enteredCode"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(37, Emulator.num("hudMode"));
        // Up to five LEFTs bring the cursor to god 4.
        for (int i = 0; i < 5 && Emulator.num("menuIndex") != 4; i++) Emulator.keys(Emulator.LEFT);
        // Each RIGHT lowers menuIndex by one, as the entered 4, 3, 2 show.
        Emulator.keys(Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE, Emulator.RIGHT);
        assertArrayEquals(new int[] {4, 3, 2, -1}, (int[]) Emulator.get("enteredCode"));
        assertNull(Emulator.get("currentString"));
        // The fourth entry, with menuIndex now 1, completes the code.
        Emulator.keys(Emulator.FIRE);
        Emulator.assertText(265);
        assertTrue(Emulator.flag(37));
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode"));
        assertEquals(0, Emulator.num("heldCount"));
        Puzzle.assertParked(altar);
        assertFalse((Boolean) Emulator.get(Emulator.find(44, "frame", 5), "locked"));
    }
}
