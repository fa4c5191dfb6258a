/*
 * Resumes level 11, enters puzzle 40 at the statue and turns five letter dials to EGYPT. UP and
 * DOWN step a letter with wrap-around between A and Z, and LEFT and RIGHT wrap between the dials.
 * SOFT2 checks the word, giving string 265, flag 40, the statue's text cleared and reward 34.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LetterDialsTest {
    @Test
    public void theDialsTurnAToZAndEgyptGivesThePiece() {
        Puzzle.resume(11, false, new int[0]);
        Object statue = Puzzle.enter(Emulator.find(17, "frame", -1), 40);
        Puzzle.leaveAndReturn(40, 40);
        Emulator.keys(Emulator.SOFT2);
        Emulator.assertText(266);
        Emulator.keys(Emulator.FIRE);
        assertNull(Emulator.get("currentString"));
        Puzzle.press(Emulator.UP, 4); // E
        Emulator.keys(Emulator.RIGHT);
        Puzzle.press(Emulator.UP, 6); // G
        Emulator.keys(Emulator.LEFT, Emulator.LEFT); // round to the last dial
        Puzzle.press(Emulator.DOWN, 7); // A, Z, ... T
        Emulator.keys(Emulator.LEFT);
        Puzzle.press(Emulator.UP, 15); // P
        Emulator.keys(Emulator.LEFT);
        Puzzle.press(Emulator.DOWN, 2); // Y
        // The dials hold code points; new String(int[], 0, 5) builds the word from the first five.
        assertEquals("EGYPT", new String((int[]) Emulator.get("dialLetters"), 0, 5));
        Emulator.keys(Emulator.SOFT2);
        Emulator.assertText(265);
        assertTrue(Emulator.flag(40));
        assertNull(Emulator.get(statue, "text"));
        Puzzle.assertReward(34);
    }
}
