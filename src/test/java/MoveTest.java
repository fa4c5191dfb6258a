import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest {
    @Test
    public void moveSlidesTheObjectStepByStepPushingTheHeroAsideAndOnlyOnce() {
        // Level 8, flag 48 set (not the game's first Move); the hero stands just right of the slab.
        Emulator.resume(8, false, new int[0], new int[] {-1, -2}, new int[] {46, 47, 48, 49, 50}, 214, 254);
        Emulator.dismiss();
        Object slab = Emulator.find(4, "frame", -1);
        Emulator.step(Emulator.LEFT);
        assertSame(slab, Emulator.get("current"));
        int x = Emulator.num(slab, "x"), y = Emulator.num(slab, "y");
        int[] hero = Emulator.hero();
        Emulator.act(2);
        assertEquals(16, Emulator.num("hudMode"));
        assertFalse((Boolean) Emulator.get(slab, "movable"));
        Emulator.keys(Emulator.FIRE); // ignored while it slides
        assertEquals(16, Emulator.num("hudMode"));
        assertTrue(Emulator.num(slab, "x") < x + 8);
        Emulator.waitFor(() -> Emulator.num(slab, "frame") >= Emulator.num("maxMoves"), 5000);
        assertTrue(Emulator.num(slab, "x") >= x + 16);
        assertEquals(y, Emulator.num(slab, "y"));
        int[] pushed = Emulator.hero();
        assertTrue(pushed[0] > hero[0]);
        assertEquals(pushed[0] - hero[0], pushed[1] - hero[1]);
        Emulator.frames(); // the result text (267) stays up
        assertEquals(16, Emulator.num("hudMode"));
        assertNull(Emulator.text(174 + 2 * 24));
        Emulator.keys(Emulator.FIRE);
        assertEquals(8, Emulator.num("hudMode")); // closing the slide on level 8 gives item 24
        assertArrayEquals(new int[] {24}, Emulator.items());
        Emulator.frames(); // shown with its name and description
        assertNotNull(Emulator.text(174 + 2 * 24));
        assertNotNull(Emulator.text(175 + 2 * 24));
        Emulator.dismiss();
        Emulator.approach(slab);
        Emulator.act(2);
        assertEquals(132, Emulator.num("hudMode"));
        assertSame(Emulator.text(7), Emulator.get("dialogText"));
        Emulator.dismiss();
        assertNull(Emulator.text(5));
        Emulator.act(0); // its text went with the Move: Observe falls back to string 5
        assertEquals(132, Emulator.num("hudMode"));
        assertNull(Emulator.get("dialogText"));
        Emulator.frames();
        assertNotNull(Emulator.text(5));
        Emulator.dismiss();
        assertArrayEquals(new int[] {24}, Emulator.items());
    }
}
