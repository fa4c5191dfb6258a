import static org.junit.Assert.*;

import org.junit.Test;

public class SlidingTilesTest {
    /** Moves of the empty cell that turn the starting layout into the solved one. */
    static final String SOLUTION = "LURULULDDDRUULDRRULLURRDLULDLDRRUULDDRRDLLUULDDRULUURDRULLDRDRULURDDDRUUULLDRRDD";

    static int key(char c) {
        return c == 'U' ? Emulator.UP : c == 'D' ? Emulator.DOWN : c == 'L' ? Emulator.LEFT : Emulator.RIGHT;
    }

    @Test
    public void fireSlidesATileIntoTheEmptyNeighbourAndTheSolvedLayoutGivesTheKey() {
        Puzzle.resume(7, false, new int[0]);
        Object box = Puzzle.enter(Emulator.find(33, "frame", -1), 38);
        Emulator.waitFor(() -> Emulator.num("cursorCol") == 3 && Emulator.num("cursorRow") == 3, 5000); // laid out, cursor on the gap
        int[][] tiles = (int[][]) Emulator.get("slideGrid");
        Emulator.keys(Emulator.UP, Emulator.LEFT, Emulator.FIRE); // diagonal to the gap: nothing moves
        assertEquals(-1, tiles[3][3]);
        assertEquals(10, tiles[2][2]);
        Emulator.keys(Emulator.RIGHT, Emulator.FIRE); // above the gap: slides down
        assertEquals(14, tiles[3][3]);
        assertEquals(-1, tiles[3][2]);
        Puzzle.leaveAndReturn(38, 38);
        assertEquals(14, tiles[3][3]); // the layout stays; the cursor starts top left
        Puzzle.press(Emulator.RIGHT, 3);
        Puzzle.press(Emulator.DOWN, 2);
        for (char c : ("D" + SOLUTION).toCharArray()) {
            assertFalse(Emulator.flag(38));
            Emulator.keys(key(c), Emulator.FIRE);
        }
        Emulator.assertText(265);
        assertTrue(Emulator.flag(38));
        Puzzle.assertParked(box);
        Puzzle.assertReward(2);
    }
}
