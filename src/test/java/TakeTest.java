/*
 * Checks Take on level 2. An empty object answers string 6 and keeps the game busy until
 * dismissed. The box gives items 3 and 10, one screen each, and is then emptied and parked. Object
 * 6 opens the diary with four queued pages instead of giving an item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TakeTest {
    @Test
    public void takeGivesItemsOneByOneOrDiaryPagesOrSaysThereIsNothing() {
        Emulator.resume(2, false, new int[0], new int[] {-1, -2}, new int[] {46, 47, 48, 49, 50}, 232, 432);
        Emulator.dismiss();
        Emulator.approach(Emulator.find(10, "frame", -1));
        Emulator.act(1);
        assertEquals(132, Emulator.num("hudMode"));
        assertSame(Emulator.text(6), Emulator.get("dialogText"));
        assertTrue(Emulator.is("busy"));
        Emulator.frames();
        Emulator.keys(Emulator.FIRE);
        assertFalse(Emulator.is("busy"));
        assertEquals(0, Emulator.num("heldCount"));

        Object box = Emulator.npc(4);
        Emulator.approach(box);
        Emulator.act(1);
        assertArrayEquals(new int[] {3, 10}, Emulator.items());
        // Two items give two HUD 8 screens, and newItemShown counts 0 then 1 as FIRE closes each.
        for (int shown = 0; shown < 2; shown++) { // the last item first, then the one before it
            assertEquals(8, Emulator.num("hudMode"));
            assertEquals(shown, Emulator.num("newItemShown"));
            Emulator.frames();
            Emulator.keys(Emulator.FIRE);
        }
        assertEquals(0, Emulator.num("hudMode"));
        assertFalse((Boolean) Emulator.get(box, "hasItems"));
        assertNull(Emulator.get(box, "image"));
        // X 123456 is where a used-up object is parked, as Puzzle.assertParked checks.
        assertEquals(123456, Emulator.num(box, "x"));

        Emulator.approach(Emulator.npc(6));
        Emulator.act(1);
        assertEquals(4, Emulator.num("hudMode"));
        assertEquals(4, Emulator.num("actionQueueSize"));
        int[] queue = (int[]) Emulator.get("actionQueue");
        // Only the first four entries are compared, since actionQueueSize says four are in use.
        assertArrayEquals(new int[] {-1, -2, -3, -4}, java.util.Arrays.copyOf(queue, 4));
        assertEquals(3, Emulator.num("dialogProgress"));
        Emulator.frames();
        Emulator.keys(Emulator.SOFT1);
        assertEquals(0, Emulator.num("hudMode"));
        assertEquals(2, Emulator.items().length);
    }
}
