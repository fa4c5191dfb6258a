import static org.junit.Assert.*;

import org.junit.Test;

public class ObserveTest {
    /** Observes the object; a door answers with string id in HUD 256, any other object with its text in HUD 132. */
    static void observe(Object target, int id) {
        Emulator.approach(target);
        Emulator.act(0);
        assertEquals(id < 0 ? 132 : 256, Emulator.num("hudMode"));
        assertSame(id < 0 ? Emulator.get(target, "text") : Emulator.text(id), Emulator.get(id < 0 ? "dialogText" : "currentString"));
        Emulator.frames();
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode"));
    }

    @Test
    public void observeShowsTheObjectsTextOrTheDoorsState() {
        Emulator.resume(3, false, new int[] {2, 5}, new int[] {-1, -2}, new int[] {46, 47, 48, 49, 50}, 200, 336);
        Emulator.dismiss();
        Object plinth = Emulator.npc(3); // type 1, not the one with string 36
        observe(plinth, -1);
        assertNotNull(Emulator.get(plinth, "text"));
        assertNull(Emulator.get("dialogText"));
        UseTest.select(5);
        UseTest.use(35); // the wrong plinth for item 5 says so
        Emulator.dismiss();
        Emulator.keys(Emulator.SOFT2, Emulator.SOFT1);
        observe(Emulator.find(44, "frame", -1), 40); // no door behind it
        Object back = Emulator.find(44, "frame", 2);
        observe(back, 268); // an open door
        Emulator.act(3);
        DoorTest.assertArrivedAt(2, 3);
        Emulator.dismiss();
        observe(Emulator.find(44, "frame", 3), 17); // the locked door just arrived at
        UseTest.select(2);
        UseTest.use(32); // the key alone does not open this one
        Emulator.dismiss();
        assertArrayEquals(new int[] {2, 5}, Emulator.items());
    }
}
