/*
 * Resumes level 9, enters puzzle 39 and presses direction buttons with FIRE. A repeated press of
 * one button does not count. A wrong order of four gives string 266 and clears the assignments,
 * while up, left, down, right gives 265, flag 39 and reward 23.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ButtonOrderTest {
    @Test
    public void eachDirectionPicksAButtonOnceAndFourPicksInTheRightOrderGiveTheReward() {
        Puzzle.resume(9, false, new int[0]);
        Object goal = Puzzle.enter(Emulator.get("puzzleActor"), 39);
        Puzzle.leaveAndReturn(39, 39);
        Puzzle.drawn("dialImage");
        // The second UP and FIRE on the same button must not advance cursorRow past 1.
        Emulator.keys(Emulator.UP, Emulator.FIRE, Emulator.UP, Emulator.FIRE); // a button counts once
        assertEquals(1, Emulator.num("cursorRow"));
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.LEFT, Emulator.FIRE);
        // Three picks so far; nothing is judged until the fourth.
        assertNull(Emulator.get("currentString"));
        Emulator.keys(Emulator.RIGHT, Emulator.FIRE);
        Emulator.assertText(266);
        // Every slot resets to -1 after a wrong order.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, (int[]) Emulator.get("assigned"));
        Emulator.keys(Emulator.FIRE);
        // FIRE returns to puzzle mode 39 with the cursor back at row 0.
        assertEquals(39, Emulator.num("hudMode"));
        assertEquals(0, Emulator.num("cursorRow"));
        Emulator.keys(Emulator.UP, Emulator.FIRE, Emulator.LEFT, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE);
        Emulator.assertText(265);
        assertTrue(Emulator.flag(39));
        assertNull(Emulator.get(goal, "text"));
        Puzzle.assertReward(23);
    }
}
