import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import org.junit.Test;

public class WiresTest {
    static final int VIOLET = 0x7F00FF;

    /** Selects the chip, the only item held, in the item bar and presses FIRE on the bomb in reach. */
    static void arm() {
        Emulator.keys(Emulator.SOFT2, Emulator.FIRE, Emulator.SOFT2, Emulator.FIRE);
        assertEquals(44, Emulator.num("hudMode"));
        assertEquals(0, Emulator.num("selectedCount"));
        Puzzle.drawn("wireImages");
    }

    /** Moves the pointer to the wire of that colour and cuts it. */
    static void cut(int color) {
        int wire = 0;
        while (((int[]) Emulator.get("wireColors"))[wire] != color) wire++;
        for (int i = 0, c; i < 4 && (c = Emulator.num("cursorCol")) != wire; i++) Emulator.keys(c > wire ? Emulator.LEFT : Emulator.RIGHT);
        assertEquals(wire, Emulator.num("cursorCol")); // the pointer stops at either end
        Emulator.keys(Emulator.FIRE);
    }

    /** Whether the last drawn frame has the countdown's red box in the bottom right corner. */
    static boolean countdownShown() {
        try {
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            int[] rgb = new int[1];
            synchronized (Emulator.game) { // render draws a whole frame under this lock
                ((Image) f.get(Emulator.game)).getRGB(rgb, 0, 1, Emulator.num("screenWidth") - 22, Emulator.num("screenHeight") - 27, 1, 1);
            }
            return (rgb[0] & 0xFFFFFF) == 0xFF0000;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void withTheChipCuttingTheWireOfTheLevelColourDefusesTheBombAndOpensTheWayOn() {
        Puzzle.resume(6, true, new int[] {42}, 34);
        assertTrue(Emulator.is("timerRunning"));
        Emulator.waitFor(WiresTest::countdownShown, 2000);
        Object bomb = Puzzle.enter(Emulator.find(7, "frame", -1), 256);
        Emulator.assertText(104); // no chip selected
        Emulator.dismiss();
        arm();
        assertEquals(VIOLET, Emulator.num("selectedColor"));
        Emulator.keys(Emulator.SOFT1);
        assertEquals(0, Emulator.num("hudMode"));
        assertFalse(Emulator.flag(26));
        arm();
        int[] colors = ((int[]) Emulator.get("wireColors")).clone();
        Arrays.sort(colors);
        assertArrayEquals(new int[] {0x7FFF, 0xFF00, VIOLET, 0xFF0000, 0xFFFF00}, colors); // shuffled, all five
        cut(VIOLET);
        Emulator.assertText(265);
        assertTrue(Emulator.flag(26));
        assertFalse(Emulator.is("timerRunning"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(0, Emulator.num("hudMode"));
        Emulator.waitFor(() -> !countdownShown(), 2000);
        assertTrue(Emulator.flag(44));
        assertNull(Emulator.get(bomb, "text"));
        Object door = Emulator.find(44, "frame", 5);
        assertNull(Emulator.get(door, "text")); // was string 108
        assertFalse((Boolean) Emulator.get(door, "locked"));
    }
}
