/*
 * Toggles sound from the main menu's second entry and checks the flag, the label, the audio
 * player, and the first byte of record 1 in store "shm". That byte is 1 for Yes and 0 for No.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SoundTest {
    @Test
    public void menuEntryTogglesSoundAndKeepsTheChoice() throws Exception {
        Emulator.start();
        Emulator.waitFor(() -> Emulator.num("gameMode") == 2, 10000);
        Emulator.keys(Emulator.FIRE); // "No" is preselected on a fresh store
        assertFalse(Emulator.is("soundOn"));
        String[] menu = (String[]) Emulator.get("mainMenu");
        assertEquals("Sound: No", menu[1]);
        // DOWN moves from Play to Sound, and each FIRE there flips the setting.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        assertTrue(Emulator.is("soundOn"));
        assertEquals("Sound: Yes", menu[1]);
        assertNotNull(Emulator.get("audioPlayer"));
        assertEquals(1, RecordStore.openRecordStore("shm", false).getRecord(1)[0]);
        Emulator.keys(Emulator.FIRE);
        assertFalse(Emulator.is("soundOn"));
        assertEquals("Sound: No", menu[1]);
        assertNull(Emulator.get("audioPlayer"));
        assertEquals(0, RecordStore.openRecordStore("shm", false).getRecord(1)[0]);
    }
}
