/*
 * Checks the number-grid puzzle. The panel stays shut until the focus object has slid, and
 * submitting an empty grid shows failure text 266. The right digits show 265, set flag 36, park
 * the panel and give item 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NumberGridTest {
    @Test
    public void afterTheFocusMovedTheRightDigitsGiveTheKeyAndAWrongGridTheFailureText() {
        Puzzle.resume(0, false, new int[0]);
        Object panel = Emulator.find(33, "frame", -1);
        Emulator.approach(panel);
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode")); // locked until the focus has moved
        Object focus = Emulator.get("focus");
        Emulator.approach(focus);
        Emulator.act(2);
        // Frame 16 or beyond marks the focus object's slide as finished, which unlocks the panel.
        Emulator.waitFor(() -> Emulator.num(focus, "frame") >= 16, 5000);
        Emulator.dismiss();
        Puzzle.enter(panel, 36);
        Puzzle.leaveAndReturn(36, 36);
        Emulator.keys(Emulator.SOFT2);
        Emulator.assertText(266);
        Emulator.keys(Emulator.FIRE);
        assertNull(Emulator.get("currentString"));
        assertEquals(36, Emulator.num("hudMode"));
        int[][] grid = {{2, 2, 0, 0}, {1, 6, 5, 0}, {1, 0, 6, 9}, {0, 3, 3, 2}};
        for (int[] row : grid) {
            for (int digit : row) {
                if (digit > 0) {
                    Emulator.keys(Emulator.FIRE);
                    // Digits above 5 take DOWN presses and the rest take UP presses. For example,
                    // 9 takes 10 - 9 = 1 DOWN, 6 takes 4 DOWN, and 3 takes 3 UP.
                    Puzzle.press(digit > 5 ? Emulator.DOWN : Emulator.UP, digit > 5 ? 10 - digit : digit);
                }
                Emulator.keys(Emulator.RIGHT); // the next cell, leaving the edit
            }
            Emulator.keys(Emulator.DOWN);
        }
        // The grid must match the table cell by cell, with zeros left untouched.
        assertArrayEquals(grid, (int[][]) Emulator.get("numberGrid"));
        assertEquals(0, Emulator.num("heldCount"));
        Emulator.keys(Emulator.SOFT2);
        Emulator.assertText(265);
        assertTrue(Emulator.flag(36));
        Puzzle.assertParked(panel);
        Puzzle.assertReward(2);
    }
}
