/*
 * Checks that the phone's pauseApp drops the audio player and startApp creates it again, with the
 * game canvas still shown.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void phonePauseStopsTheMusicAndStartAppResumesIt() throws Exception {
        Emulator.start();
        Emulator.waitFor(() -> Emulator.num("gameMode") == 2, 10000);
        // UP and FIRE answer the sound prompt with Yes, so a player exists before the pause.
        Emulator.keys(Emulator.UP, Emulator.FIRE);
        assertNotNull(Emulator.get("audioPlayer"));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(Emulator.get("audioPlayer"));
        MIDletBridge.getMIDletAccess().startApp();
        assertNotNull(Emulator.get("audioPlayer"));
        assertSame(Emulator.game, Emulator.canvas());
    }
}
