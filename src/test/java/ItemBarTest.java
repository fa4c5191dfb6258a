import static org.junit.Assert.*;

import org.junit.Test;

public class ItemBarTest {
    /** Presses the keys, lets the bar redraw, and returns the index of the centred item. */
    static int centred(int... keys) {
        Emulator.keys(keys);
        Emulator.frames();
        return Emulator.num("centredItem");
    }

    static boolean selected(int index) {
        return (Boolean) Emulator.get(((Object[]) Emulator.get("heldItems"))[index], "selected");
    }

    @Test
    public void theItemBarScrollsSelectsAndClearsAndUseIsOfferedForTheSelection() {
        Emulator.resume(1, false, new int[] {5, 13, 16, 2, 8, 17}, new int[] {-1, -2}, new int[] {46, 47, 48, 49}, 232, 432);
        Emulator.dismiss();
        assertEquals(3, centred(Emulator.SOFT2));
        assertEquals(2, Emulator.num("hudMode"));
        assertEquals(2, centred(Emulator.LEFT));
        assertEquals(0, centred(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT)); // stops at the first item
        assertEquals(5, centred(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT)); // and at the last
        Emulator.keys(Emulator.FIRE);
        assertTrue(selected(5));
        Emulator.keys(Emulator.FIRE);
        assertFalse(selected(5));
        assertEquals(0, Emulator.num("selectedCount"));
        // Five selected, from the last item leftwards; the last one selected is deselected.
        Emulator.keys(Emulator.FIRE);
        for (int i = 4; i > 0; i--) {
            assertEquals(i, centred(Emulator.LEFT));
            Emulator.keys(Emulator.FIRE);
        }
        assertEquals(5, Emulator.num("selectedCount"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(4, Emulator.num("selectedCount"));
        assertFalse(selected(1));
        Object[] actors = (Object[]) Emulator.get("heldItems"), chosen = (Object[]) Emulator.get("selectedItems");
        for (int i = 0; i < 4; i++) {
            assertSame(actors[5 - i], chosen[i]);
            assertTrue(selected(5 - i));
        }
        Emulator.keys(Emulator.SOFT2); // the bar still answers keys
        assertEquals(0, Emulator.num("hudMode"));
        Emulator.keys(Emulator.SOFT2, Emulator.SOFT1); // clears the selection and closes the bar
        assertEquals(0, Emulator.num("hudMode"));
        assertEquals(0, Emulator.num("selectedCount"));
        assertFalse(selected(5) || selected(2));
        // The key (item 2) alone: the bar closes on hint 307, once.
        assertEquals(3, centred(Emulator.SOFT2));
        Emulator.keys(Emulator.FIRE, Emulator.SOFT2);
        assertEquals(256, Emulator.num("hudMode"));
        Emulator.assertText(307);
        Emulator.dismiss();
        Emulator.keys(Emulator.SOFT2, Emulator.SOFT2);
        assertEquals(0, Emulator.num("hudMode"));
        assertArrayEquals(new int[] {5, 13, 16, 2, 8, 17}, Emulator.items());
        // Beside an object the menu now starts on Use; LEFT goes to the verbs, RIGHT back.
        Emulator.approach(Emulator.find(24, "frame", -1));
        Emulator.keys(Emulator.FIRE);
        assertEquals(1, Emulator.num("hudMode"));
        assertEquals(5, Emulator.num("menuIndex"));
        Emulator.keys(Emulator.LEFT);
        assertEquals(0, Emulator.num("menuIndex"));
        Emulator.keys(Emulator.RIGHT);
        assertEquals(5, Emulator.num("menuIndex"));
        Emulator.frames();
        Emulator.keys(Emulator.SOFT1);
        assertEquals(0, Emulator.num("hudMode"));
        assertEquals(1, Emulator.num("selectedCount"));
    }
}
