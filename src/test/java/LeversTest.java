/*
 * Resumes level 0 in hard mode and opens lever puzzle 43 at the door whose frame is 7. The arrows
 * set three levers to 2, 1 and 0. The door stays locked until SOFT2 checks them, giving string
 * 265, flag 43 and an unlocked door.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LeversTest {
    @Test
    public void inHardModeTheLeversTwoOneNoughtUnlockTheDoorToLevelSeven() {
        Puzzle.resume(0, true, new int[0]);
        Object door = Puzzle.enter(Emulator.find(44, "frame", 7), 43);
        Puzzle.leaveAndReturn(43, 43);
        Puzzle.drawn("leverImages");
        Emulator.keys(Emulator.SOFT2);
        Emulator.assertText(266);
        Emulator.keys(Emulator.FIRE);
        // The extra RIGHT and UP press against the end positions.
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.UP, Emulator.UP);
        assertArrayEquals(new int[] {2, 1, 0}, (int[]) Emulator.get("leverPositions")); // held at the ends
        // Setting the levers alone does not unlock; only the SOFT2 check does.
        assertTrue((Boolean) Emulator.get(door, "locked"));
        Emulator.keys(Emulator.SOFT2);
        Emulator.assertText(265);
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode"));
        assertTrue(Emulator.flag(43));
        assertFalse((Boolean) Emulator.get(door, "locked"));
    }
}
