/*
 * Checks the Quit confirmation: No returns to menu page 0 with Play selected, and Yes ends the
 * MIDlet, leaving no canvas and no animation.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() {
        Emulator.start();
        Emulator.waitFor(() -> Emulator.num("gameMode") == 2, 10000);
        Emulator.keys(Emulator.FIRE, Emulator.UP); // sound prompt, then up from Play to Quit
        assertEquals(4, Emulator.num("menuIndex"));
        Emulator.keys(Emulator.FIRE);
        // Page 16 is the confirmation, opened by FIRE on Quit.
        assertEquals(16, Emulator.num("menuPage"));
        // DOWN moves to No.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals(0, Emulator.num("menuPage"));
        assertEquals(0, Emulator.num("menuIndex"));
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        Emulator.keys(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.canvas() == null, 5000);
        assertFalse(Emulator.is("animating"));
    }
}
