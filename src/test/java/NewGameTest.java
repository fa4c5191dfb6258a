/*
 * Begins a new game and checks that level 0 opens with intro 260. Each FIRE then steps through the
 * six tutorial strings in HUD 256, and once they close the hero can walk.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void playOnAFreshStoreShowsTheIntroAndTheTutorialThenWalks() {
        Emulator.newGame();
        assertEquals(0, Emulator.num("level"));
        assertTrue(Emulator.num("loadProgress") >= 115);
        assertEquals(133, Emulator.num("hudMode"));
        assertSame(Emulator.text(260), Emulator.get("introText"));
        int[] tutorial = {27, 293, 294, 295, 296, 297};
        for (int id : tutorial) {
            Emulator.keys(Emulator.FIRE);
            assertEquals(256, Emulator.num("hudMode"));
            Emulator.assertText(id);
        }
        Emulator.dismiss(); // the last line, then hint 298 for the door in reach
        // The step succeeds, so no text still blocks movement.
        assertTrue(Emulator.step(Emulator.LEFT));
    }
}
