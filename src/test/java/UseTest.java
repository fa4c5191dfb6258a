import static org.junit.Assert.*;

import org.junit.Test;

public class UseTest {
    /** Selects the held items with these ids in the item bar, as a player does, and closes it. */
    static void select(int... ids) {
        Emulator.keys(Emulator.SOFT2);
        for (int id : ids) {
            int index = 0;
            while (Emulator.items()[index] != id) index++;
            int progress = Emulator.num("heldCount") / 2 - index; // centres the item
            while (Emulator.num("dialogProgress") < progress) Emulator.keys(Emulator.LEFT);
            while (Emulator.num("dialogProgress") > progress) Emulator.keys(Emulator.RIGHT);
            Emulator.frames();
            assertEquals(index, Emulator.num("centredItem"));
            Emulator.keys(Emulator.FIRE);
        }
        Emulator.keys(Emulator.SOFT2);
        assertEquals(0, Emulator.num("hudMode"));
    }

    /** Uses the selection on the object at hand and checks the answer in HUD 256. */
    static void use(int answer) {
        Emulator.act(5);
        assertEquals(256, Emulator.num("hudMode"));
        Emulator.assertText(answer);
        Emulator.frames();
    }

    static void next(int answer) {
        Emulator.keys(Emulator.FIRE);
        Emulator.assertText(answer);
    }

    @Test
    public void twoItemsOpenTheLevel9DoorAndTheHardModeAndTradeChainsRunToTheirEnd() {
        Emulator.resume(9, true, new int[] {0, 5, 38}, new int[] {-1, -2}, new int[] {46, 47, 48, 49, 50}, 200, 400);
        Emulator.dismiss();
        Object door = Emulator.find(44, "frame", 6);
        ObserveTest.observe(door, -1); // locked, with its own text
        select(0);
        use(8); // one item is too few for this door
        Emulator.dismiss();
        select(5);
        use(270); // 0 and 5: a wrong pair
        Emulator.dismiss();
        assertEquals(2, Emulator.num("selectedCount"));
        Emulator.keys(Emulator.SOFT2, Emulator.SOFT1); // clear the selection
        select(0, 38);
        Emulator.act(5);
        assertArrayEquals(new int[] {5}, Emulator.items());
        Emulator.waitFor(() -> Emulator.num("level") == 6 && Emulator.num("nextLevel") == -1, 5000);
        // Hard mode on level 6: 110, 111, 112, then 264 full-screen, whose dismissal restarts the 60-s timer.
        Emulator.waitFor(() -> Emulator.num("hudMode") == 256, 2000);
        Emulator.assertText(110);
        next(111);
        next(112);
        Emulator.keys(Emulator.FIRE);
        assertEquals(133, Emulator.num("hudMode"));
        assertSame(Emulator.text(264), Emulator.get("introText"));
        assertTrue(Emulator.flag(34));
        long before = System.currentTimeMillis();
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode"));
        assertTrue(Emulator.is("timerRunning"));
        assertTrue(((Long) Emulator.get("timerStart")) >= before);
        Emulator.approach(Emulator.find(9, "frame", -1)); // Take: item 15
        Emulator.act(1);
        Emulator.dismiss();
        assertArrayEquals(new int[] {5, 15}, Emulator.items());
        select(15);
        Emulator.approach(Emulator.find(10, "frame", -1)); // text 67
        use(58);
        assertArrayEquals(new int[] {5}, Emulator.items());
        assertNull(Emulator.text(174 + 2 * 16));
        Emulator.keys(Emulator.FIRE); // 58 ends by giving item 16
        assertEquals(8, Emulator.num("hudMode"));
        assertArrayEquals(new int[] {5, 16}, Emulator.items());
        Emulator.frames();
        assertNotNull(Emulator.text(175 + 2 * 16));
        Emulator.dismiss();
    }
}
