/*
 * Checks that using item 39 on the level-10 door to 11 still gives string 95 and uses up the item.
 * This holds after a phone pause, with the door's text open, led back to the menu and into
 * Continue.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class UseAfterMenuTest {
    @Test
    public void item39OnTheLevel10DoorShowsString95AfterAPhonePauseLeftATextOpen() {
        Emulator.resume(10, false, new int[] {39}, new int[] {-1, -2}, new int[] {46, 47, 48, 49, 50}, 200, 336);
        Emulator.dismiss();
        Object door = Emulator.find(44, "frame", 11);
        ObserveTest.observe(door, -1);
        Emulator.act(0); // its text again, left open by the phone's pause
        MIDletBridge.getMIDletAccess().pauseApp();
        // After pauseApp the pause menu is up: two DOWNs reach Back to menu, and UP with FIRE
        // answers Yes.
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE); // Back to menu, Yes
        assertEquals(2, Emulator.num("gameMode"));
        Emulator.keys(Emulator.FIRE, Emulator.FIRE); // Play, Continue
        Emulator.waitFor(() -> Emulator.num("gameMode") == 64, 10000);
        Emulator.dismiss();
        Emulator.approach(Emulator.find(44, "frame", 11));
        UseTest.select(39);
        Emulator.act(5);
        assertEquals(132, Emulator.num("hudMode"));
        assertSame(Emulator.text(95), Emulator.get("dialogText"));
        assertArrayEquals(new int[0], Emulator.items());
    }
}
