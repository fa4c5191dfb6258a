/*
 * Checks that a locked door shows string 17 and that an unlocked one saves the pending level, then
 * loads level 1. The hero must stand on the door that leads back, and string 161 must show. Taking
 * that door returns to level 0 beside door 1, with string 160. assertArrivedAt holds the arrival
 * checks for both trips.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class DoorTest {
    /**
     * The hero's map position is his top left, so his centre on the door's x and y is x - width /
     * 2, within 1 pixel. The level text is 160 + level, for example 161 on arrival at level 1.
     */
    static void assertArrivedAt(int level, int from) {
        Emulator.waitFor(() -> Emulator.num("level") == level && Emulator.num("nextLevel") == -1, 5000);
        assertEquals(from, Emulator.num("previousLevel"));
        Object door = Emulator.find(44, "linkId", from);
        int[] hero = Emulator.hero();
        assertEquals(Emulator.num(door, "x") - Emulator.num("heroWidth") / 2, hero[0], 1);
        assertEquals(Emulator.num(door, "y") - Emulator.num("heroHeight") / 2, hero[1], 1);
        Emulator.waitFor(() -> Emulator.num("hudMode") == 512, 2000);
        Emulator.assertText(160 + level);
    }

    @Test
    public void lockedDoorSaysSoAndAnOpenDoorLeadsToTheDoorBackOfTheNextLevel() throws Exception {
        Emulator.newGame();
        Emulator.dismiss();
        Object door = Emulator.find(44, "frame", 1);
        Emulator.approach(door);
        Emulator.act(3);
        assertEquals(256, Emulator.num("hudMode"));
        Emulator.assertText(17);
        Emulator.dismiss();
        Emulator.set(door, "locked", false); // as the key does
        Emulator.act(3);
        // Record 2 in the layout Emulator.resume writes: level 0 twice, pending level 1 and hard
        // mode off.
        assertArrayEquals(new byte[] {0, 0, 1, 0}, RecordStore.openRecordStore("shm", false).getRecord(2));
        assertArrivedAt(1, 0);
        Emulator.dismiss();
        Emulator.approach(Emulator.find(44, "frame", 0));
        Emulator.act(3);
        assertArrivedAt(0, 1);
    }
}
