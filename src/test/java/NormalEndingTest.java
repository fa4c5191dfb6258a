import static org.junit.Assert.*;

import org.junit.Test;

public class NormalEndingTest {
    static int count(int type) {
        int n = 0;
        for (int i = 0; i < Emulator.num("npcCount"); i++)
            if (Emulator.num(Emulator.npc(i), "spriteType") == type) n++;
        return n;
    }

    @Test
    public void theCompletedCrossLeadsThroughStrings88To90IntoHardModeOnLevel13() {
        // Level 13 in normal mode, arrived from level 11 with the pieces' items used up.
        Emulator.resume(13, false, new int[] {5, 13}, new int[0], new int[] {23, 46, 47, 49, 50}, 168, 368);
        Emulator.dismiss();
        Emulator.approach(Emulator.find(40, "frame", -1));
        Emulator.keys(Emulator.FIRE);
        assertEquals(41, Emulator.num("hudMode"));
        Emulator.set("barLeft", 4); // stands for the pouring, tested with the puzzles
        Emulator.keys(Emulator.SOFT2, Emulator.FIRE);
        // Frame 123456 marks a piece placed, as using items 32..35 on the cross does (tested with Use).
        Object[] pieces = (Object[]) Emulator.get("dynamicActors");
        for (int i = 0; i < Emulator.num("dynamicCount"); i++) Emulator.set(pieces[i], "frame", 123456);
        // The pause menu saves; back to the menu and Continue, where checkFinalPieces gives C string 109.
        Emulator.keys(Emulator.SOFT1, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE);
        Emulator.keys(Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.num("gameMode") == 64, 10000);
        Object c = null;
        for (int i = 0; i < Emulator.num("npcCount"); i++)
            if (Emulator.text(109) != null && Emulator.get(Emulator.npc(i), "text") == Emulator.text(109)) c = Emulator.npc(i);
        assertNotNull("no type-55 object holds string 109", c);
        Emulator.dismiss();
        Emulator.approach(c);
        Emulator.act(0);
        assertEquals(132, Emulator.num("hudMode"));
        assertSame(Emulator.text(109), Emulator.get("dialogText"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(256, Emulator.num("hudMode"));
        Emulator.assertText(88);
        Object witness = Emulator.find(56, "frame", -1);
        assertEquals(253, Emulator.num(witness, "x"));
        assertEquals(231, Emulator.num(witness, "y"));
        Emulator.keys(Emulator.FIRE);
        Emulator.assertText(89);
        Emulator.keys(Emulator.FIRE); // leaving 89 turns every witness (type 56) into type 57
        Emulator.assertText(90);
        assertEquals(57, Emulator.num(witness, "spriteType"));
        assertEquals(0, count(56));
        assertFalse(Emulator.is("hardMode"));
        Emulator.keys(Emulator.FIRE);
        assertTrue(Emulator.is("hardMode"));
        Emulator.waitFor(() -> Emulator.num("nextLevel") == -1 && Emulator.num("hudMode") == 133, 10000);
        assertEquals(13, Emulator.num("level"));
        assertSame(Emulator.text(263), Emulator.get("introText"));
        // Hard-mode objects only: the witness twin and the doors to 10 and (locked) 11, not the normal door to 11.
        assertEquals(0, count(56));
        assertEquals(1, count(57));
        Emulator.find(44, "frame", 10);
        assertTrue((Boolean) Emulator.get(Emulator.find(44, "frame", 11), "locked"));
        assertEquals(2, Emulator.num("heldCount"));
        assertFalse(Emulator.is("timerRunning"));
        Emulator.dismiss();
    }
}
