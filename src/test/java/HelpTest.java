/*
 * Opens the help page, menu page 8, from the main menu, scrolls it a line per key, and closes it
 * with FIRE. It then opens the information page, page 1, which also closes with FIRE.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpAndInformationScrollAndCloseWithFire() {
        Emulator.start();
        Emulator.waitFor(() -> Emulator.num("gameMode") == 2, 10000);
        // As in newGame, the first FIRE answers the sound prompt; two DOWNs then reach help.
        Emulator.keys(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(8, Emulator.num("menuPage"));
        // Scrolling is only possible once the laid-out text is longer than the box.
        Emulator.waitFor(() -> Emulator.num("lineCount") > Emulator.num("linesPerPage"), 2000);
        Emulator.keys(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, Emulator.num("textScroll"));
        Emulator.keys(Emulator.UP);
        assertEquals(1, Emulator.num("textScroll"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("menuPage"));
        // A third DOWN past help reaches the information entry.
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, Emulator.num("menuPage"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("menuPage"));
    }
}
