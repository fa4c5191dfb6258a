/*
 * Starts the game from a descriptor, opens the "More games" entry on the main menu and checks that
 * the distributor's link is logged while the menu returns to page 0.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.microemu.log.Logger;

public class MoreGamesTest {
    @Test
    public void menuHandsTheDistributorsLinkToThePhone() {
        List<String> log = new ArrayList<>();
        // Collects every logged message, so the last assertion can look for the link among them.
        Logger.addAppender(event -> log.add(event.getMessage()));
        Emulator.start("target/test-classes/moregames.jad");
        Emulator.waitFor(() -> Emulator.num("gameMode") == 2, 10000);
        Emulator.keys(Emulator.FIRE, Emulator.UP, Emulator.UP);
        assertEquals("More games", ((String[]) Emulator.get("menuItems"))[4]);
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("menuPage"));
        assertTrue(log.toString(), log.stream().anyMatch(m -> m.contains("http://localhost/games")));
    }
}
