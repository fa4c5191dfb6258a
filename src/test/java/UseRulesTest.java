/*
 * Checks Use on the four level-12 statues. Each accepts only its own item, offered alone and only
 * once; it answers 267, uses the item up and sets flags 18 to 21. After the fourth, the slab
 * slides away with flag 23, and the chest, refused with string 6 before, gives item 35.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UseRulesTest {
    /**
     * Forbidden verbs answer with dialog text in HUD 132, not with a HUD 256 string.
     */
    static void refused(Object target, int verb, int answer) {
        Emulator.approach(target);
        Emulator.act(verb);
        assertEquals(132, Emulator.num("hudMode"));
        assertSame(Emulator.text(answer), Emulator.get("dialogText"));
        Emulator.dismiss();
    }

    @Test
    public void eachOfTheFourStatuesTakesOnlyItsOwnSingleItemOnceAndTheLastOneOpensTheWay() {
        Emulator.resume(12, false, new int[] {36, 25, 0, 26, 5}, new int[] {-1, -2}, new int[] {46, 47, 48, 49, 50}, 232, 304);
        Emulator.dismiss();
        Object slab = Emulator.find(4, "frame", -1), chest = Emulator.find(9, "frame", -1);
        refused(slab, 2, 7); // nothing moves on level 12
        refused(chest, 1, 6); // nor can anything be taken yet
        Object[] statues = new Object[4];
        for (int i = 0; i < 4; i++) statues[i] = Emulator.npc(1 + i); // strings 77, 78, 79, 80
        Emulator.approach(statues[0]);
        UseTest.select(5);
        UseTest.use(266); // a wrong item
        Emulator.dismiss();
        UseTest.select(36);
        UseTest.use(266); // the right item, but not alone
        Emulator.dismiss();
        // Clears the selection left by the refused tries, so each select starts from nothing.
        Emulator.keys(Emulator.SOFT2, Emulator.SOFT1);
        // Statue i takes right[i]; item 0 is a real id here.
        int[] right = {36, 25, 0, 26};
        for (int i = 0; i < 4; i++) {
            Emulator.approach(statues[i]);
            UseTest.select(right[i]);
            UseTest.use(267);
            assertEquals(0, Emulator.num("selectedCount"));
            for (int id : Emulator.items()) assertNotEquals(right[i], id); // used up
            // Statue i sets flag 18 + i.
            assertTrue(Emulator.flag(18 + i));
            Emulator.keys(Emulator.FIRE);
            // Offering the first statue a second item answers 8.
            if (i == 0) {
                assertEquals(0, Emulator.num("hudMode"));
                UseTest.select(25);
                UseTest.use(8); // a statue takes an item only once
                Emulator.dismiss();
                Emulator.keys(Emulator.SOFT2, Emulator.SOFT1);
            }
        }
        // The fourth 267, once dismissed, slides the slab away and lifts the ban on Take.
        assertEquals(16, Emulator.num("hudMode"));
        // The slab becomes the anchor of the slide.
        assertSame(slab, Emulator.get("anchor"));
        assertTrue(Emulator.flag(23));
        Emulator.waitFor(() -> Emulator.num(slab, "frame") >= Emulator.num("maxMoves"), 5000);
        Emulator.dismiss();
        assertArrayEquals(new int[] {5}, Emulator.items());
        Emulator.approach(chest);
        Emulator.act(1);
        assertEquals(8, Emulator.num("hudMode"));
        assertArrayEquals(new int[] {5, 35}, Emulator.items());
    }
}
