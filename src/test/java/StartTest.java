/*
 * Follows start-up: GameScreen shows while game mode goes 0, 1, -1 and then 2. There the sound
 * prompt, page 32, has index 1 preselected. UP and FIRE then choose Yes, start the music, open
 * menu page 0 and store 1 in record 1.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensThenSoundPromptThenMenu() throws Exception {
        Emulator.start();
        assertEquals("GameScreen", Emulator.canvas().getClass().getName());
        assertEquals(0, Emulator.num("gameMode"));
        Emulator.waitFor(() -> Emulator.num("gameMode") == 1, 5000);
        Emulator.waitFor(() -> Emulator.num("gameMode") == -1, 5000);
        Emulator.waitFor(() -> Emulator.num("gameMode") == 2, 5000);
        assertEquals(32, Emulator.num("menuPage"));
        assertEquals(1, Emulator.num("menuIndex"));
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertTrue(Emulator.is("soundOn"));
        assertNotNull(Emulator.get("audioPlayer"));
        assertEquals(0, Emulator.num("menuPage"));
        assertEquals(1, RecordStore.openRecordStore("shm", false).getRecord(1)[0]);
    }
}
