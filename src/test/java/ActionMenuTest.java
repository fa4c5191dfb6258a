/*
 * Walks a new game through the intro with FIRE until hint 298 shows beside the starting door, then
 * checks the action menu that FIRE opens there. The first opening carries a hint string that
 * follows the cursor, and cancelling it sets flag 47 so that later openings show no text. A Move
 * on a second object then brings hint 305 and leaves the held items empty. Game state is read by
 * field name through Emulator's reflective getters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ActionMenuTest {
    @Test
    public void fireBesideAnObjectMarksItAndOpensTheMenuWithHintsTheFirstTimeOnly() {
        Emulator.newGame();
        // Through the intro texts until the first object in reach (the door at the start) brings hint 298.
        for (int i = 0; i < 20 && Emulator.get("currentString") != Emulator.text(298); i++) {
            Emulator.keys(Emulator.FIRE);
            Emulator.frames();
        }
        // 256 is the mode that shows a text awaiting FIRE, as dismiss and approach also treat it.
        assertEquals(256, Emulator.num("hudMode"));
        Object door = Emulator.find(44, "frame", 1);
        assertTrue(Emulator.is("actionReady"));
        assertSame(door, Emulator.get("current"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode"));
        // The first FIRE closed the hint; this one opens the menu, which act expects as mode 1.
        Emulator.keys(Emulator.FIRE);
        assertEquals(1, Emulator.num("hudMode"));
        assertEquals(0, Emulator.num("menuIndex"));
        Emulator.assertText(299);
        Emulator.frames();
        for (int i = 1; i <= 5; i++) {
            Emulator.keys(Emulator.DOWN);
            // The texts run 301 to 304 for i = 1 to 4, and i = 5 gives 300 % 5 = 0, so a fifth
            // DOWN wraps back to text 300.
            Emulator.assertText(300 + i % 5);
        }
        Emulator.keys(Emulator.UP);
        Emulator.assertText(304);
        Emulator.keys(Emulator.SOFT1); // cancel: the hints go
        assertEquals(0, Emulator.num("hudMode"));
        // Flag 47 records the cancelled hints, so the next opening below shows no text.
        assertTrue(Emulator.flag(47));
        Emulator.keys(Emulator.FIRE, Emulator.DOWN);
        assertEquals(1, Emulator.num("hudMode"));
        assertNull(Emulator.get("currentString"));
        // From entry 1, two UPs wrap to entry 4, Back in act's numbering.
        Emulator.keys(Emulator.UP, Emulator.UP, Emulator.FIRE); // Back
        assertEquals(0, Emulator.num("hudMode"));
        assertFalse(Emulator.flag(48));
        // The first Move of the game shows hint 305 as soon as the object has slid.
        Object focus = Emulator.find(4, "frame", -1);
        Emulator.approach(focus);
        Emulator.act(2);
        // Waits up to 5 s for the slide to end and the hint to appear.
        Emulator.waitFor(() -> Emulator.num("hudMode") == 256, 5000);
        Emulator.assertText(305);
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode"));
        assertEquals(0, Emulator.num("heldCount"));
    }
}
