/*
 * Walks the in-game pause menu. The left soft key pauses into HUD 128 and writes record 3 of store
 * "shm". An idle gap pauses the diary, and the Sound entry toggles. Back to menu asks for
 * confirmation in HUD 129, then returns to the main menu with the sound choice kept.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class PausePlayTest {
    @Test
    public void softKeyAndIdlePauseOfferResumeSoundAndBackToMenu() throws Exception {
        Emulator.newGame();
        Emulator.dismiss();
        Emulator.keys(Emulator.SOFT1);
        assertEquals(128, Emulator.num("hudMode"));
        assertTrue(RecordStore.openRecordStore("shm", false).getRecordSize(3) > 4);
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode"));
        Emulator.keys(48); // the diary
        assertEquals(4, Emulator.num("hudMode"));
        // Backdates the last frame by 6 seconds, so the idle check pauses the game within the
        // 2-second wait.
        Emulator.set("lastFrameTime", System.currentTimeMillis() - 6000);
        Emulator.waitFor(() -> Emulator.num("hudMode") == 128, 2000);
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertEquals("Sound: Yes", ((String[]) Emulator.get("pauseMenu"))[1]);
        assertTrue(Emulator.is("soundOn"));
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertEquals(4, Emulator.num("hudMode"));
        // After SOFT1 resumes, 48 closes the diary and SOFT1 opens the pause menu again.
        Emulator.keys(Emulator.SOFT1, 48, Emulator.SOFT1);
        assertEquals(0, Emulator.num("hudMode"));
        Emulator.keys(Emulator.SOFT1, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(129, Emulator.num("hudMode"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(128, Emulator.num("hudMode"));
        Emulator.keys(Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE);
        assertEquals(2, Emulator.num("gameMode"));
        assertEquals("Sound: Yes", ((String[]) Emulator.get("mainMenu"))[1]);
    }
}
