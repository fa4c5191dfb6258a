/*
 * Resumes level 11 in hard mode holding the chip, with the bomb countdown running. It opens wire
 * puzzle 44 by using the chip and cuts the wires in colorSequence order, which stops the timer
 * with string 265. The game then plays the ending back on level 0 through strings 113 to 117 and
 * goes to the end screen, mode 124. The main menu follows with the "shm" store deleted, so Play
 * starts a fresh, normal-mode game.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class FinalEndingTest {
    @Test
    public void theLastWirePuzzleLeadsThroughStrings113To117ToTheEndScreenAndANewGame() throws Exception {
        // Level 11 in hard mode, come from level 1 with the chip.
        Emulator.resume(11, true, new int[] {42}, new int[0], new int[] {33, 34, 46, 47, 49, 50}, 168, 272);
        assertTrue(Emulator.is("timerRunning")); // loadLevel starts the countdown on a bomb level
        // The countdown began within 15 s of now, that is at this load.
        assertTrue(System.currentTimeMillis() - (Long) Emulator.get("timerStart") < 15000);
        Emulator.dismiss();
        // SOFT2 opens the item bar, FIRE selects its centred item, the only one, and SOFT2 closes
        // the bar.
        Emulator.keys(Emulator.SOFT2, Emulator.FIRE, Emulator.SOFT2); // select the chip
        assertEquals(1, Emulator.num("selectedCount"));
        Emulator.approach(Emulator.find(7, "frame", -1));
        Emulator.keys(Emulator.FIRE);
        assertEquals(44, Emulator.num("hudMode"));
        assertEquals(-1, Emulator.num("selectedColor"));
        int[] bars = (int[]) Emulator.get("wireColors"), order = (int[]) Emulator.get("colorSequence");
        // For each colour in order, the bar holding it is found and the cursor walked there from
        // wherever it is. For example, if order[0] is bars[2] and cursorCol is 0, two RIGHTs
        // precede FIRE.
        for (int wire : order) {
            int bar = 0;
            while (bars[bar] != wire) bar++;
            while (Emulator.num("cursorCol") < bar) Emulator.keys(Emulator.RIGHT);
            while (Emulator.num("cursorCol") > bar) Emulator.keys(Emulator.LEFT);
            Emulator.keys(Emulator.FIRE);
        }
        Emulator.assertText(265);
        assertFalse(Emulator.is("timerRunning"));
        Emulator.keys(Emulator.FIRE);
        Emulator.assertText(113);
        Emulator.waitFor(() -> Emulator.num("level") == 0 && Emulator.num("nextLevel") == -1, 10000);
        assertEquals(256, Emulator.num("hudMode"));
        Emulator.assertText(113);
        int n = Emulator.num("npcCount");
        // The ending adds two objects at the end of npcs, types 58 and 59.
        assertEquals(58, Emulator.num(Emulator.npc(n - 2), "spriteType"));
        assertEquals(59, Emulator.num(Emulator.npc(n - 1), "spriteType"));
        for (int id = 114; id <= 117; id++) {
            Emulator.keys(Emulator.FIRE);
            Emulator.assertText(id);
        }
        Emulator.keys(Emulator.FIRE);
        assertEquals(124, Emulator.num("gameMode"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(2, Emulator.num("gameMode"));
        // listRecordStores returns null when no store exists, so both null and a list without
        // "shm" pass.
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || !java.util.Arrays.asList(stores).contains("shm"));
        Emulator.keys(Emulator.FIRE); // Play: no saved game, so a new one
        Emulator.waitFor(() -> Emulator.num("gameMode") == 64, 10000);
        assertEquals(0, Emulator.num("level"));
        assertEquals(133, Emulator.num("hudMode"));
        assertFalse(Emulator.is("hardMode"));
        assertEquals(0, Emulator.num("heldCount"));
    }
}
