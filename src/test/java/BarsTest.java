/*
 * Resumes level 13, enters puzzle 41 and pours between two bars with the arrows and FIRE. The bar
 * contents are checked after each step, then SOFT2 confirms with string 265 and sets flag 41.
 * After the last FIRE, the five type-55 pieces must stand at fixed points forming a cross.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BarsTest {
    @Test
    public void fourInTheLeftBarMovesThePiecesIntoTheCross() {
        Puzzle.resume(13, false, new int[0]);
        Puzzle.enter(Emulator.find(40, "frame", -1), 41);
        Puzzle.leaveAndReturn(41, 41);
        Puzzle.drawn("barsImage");
        Emulator.keys(Emulator.SOFT2);
        Emulator.assertText(266);
        Emulator.keys(Emulator.FIRE);
        // The numbers suggest capacities of 5 and 3: the second row pours 3 from the left bar into
        // the empty right one, leaving 2 and 3, and the last row reaches 4 on the left.
        int[][] steps = { // keys, then the bars: fill left, pour, empty right, pour, fill left, pour
            {Emulator.FIRE, 5, 0}, {Emulator.RIGHT, Emulator.FIRE, 2, 3}, {Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE, 2, 0},
            {Emulator.LEFT, Emulator.UP, Emulator.FIRE, 0, 2}, {Emulator.LEFT, Emulator.FIRE, 5, 2}, {Emulator.RIGHT, Emulator.FIRE, 4, 3}};
        for (int[] s : steps) {
            // copyOf drops the last two entries, the expected bars, leaving only the keys.
            Emulator.keys(java.util.Arrays.copyOf(s, s.length - 2));
            assertEquals(s[s.length - 2], Emulator.num("barLeft"));
            assertEquals(s[s.length - 1], Emulator.num("barRight"));
        }
        Emulator.keys(Emulator.SOFT2);
        Emulator.assertText(265);
        assertTrue(Emulator.flag(41));
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode"));
        // Expected positions in npcs order, all centred on (281, 265) at offsets of about 64.
        int[][] cross = {{218, 265}, {281, 200}, {281, 265}, {345, 265}, {281, 329}};
        int n = 0;
        for (int i = 0; i < Emulator.num("npcCount"); i++) {
            Object s = Emulator.npc(i);
            if (Emulator.num(s, "spriteType") == 55)
                assertArrayEquals(cross[n++], new int[] {Emulator.num(s, "x"), Emulator.num(s, "y")});
        }
        // Exactly five pieces must match, no more and no fewer.
        assertEquals(5, n);
    }
}
