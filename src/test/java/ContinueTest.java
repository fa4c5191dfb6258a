/*
 * Plays level 0, goes through the door and takes items 5 and 13, then snapshots the hero position,
 * the action queue size and doneFlags. After returning to the main menu, Continue must restore
 * each of these, along with the emptied, parked box. Restart must instead begin level 0 with hint
 * mode 133 and no items. backToMenuAndPlay is the shared route to the menu page that offers both
 * choices.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class ContinueTest {
    /**
     * The SOFT1 menu and the UP, FIRE answer lead to gameMode 2, the main menu. FIRE there shows
     * page 4, the page that Emulator.resume requires for Continue.
     */
    static void backToMenuAndPlay() {
        Emulator.dismiss();
        Emulator.keys(Emulator.SOFT1, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE);
        assertEquals(2, Emulator.num("gameMode"));
        Emulator.keys(Emulator.FIRE);
        assertEquals(4, Emulator.num("menuPage"));
    }

    @Test
    public void continueRestoresTheSavedGameAndRestartBeginsANewOne() {
        Emulator.newGame();
        Emulator.dismiss();
        Object door = Emulator.find(44, "frame", 1);
        Emulator.approach(door);
        // Unlocking by field skips finding the key.
        Emulator.set(door, "locked", false);
        Emulator.act(3);
        // nextLevel back at -1 means the level change has finished.
        Emulator.waitFor(() -> Emulator.num("level") == 1 && Emulator.num("nextLevel") == -1, 5000);
        Emulator.dismiss();
        Object box = Emulator.find(9, "frame", -1);
        Emulator.approach(box);
        Emulator.act(1); // Take: items 5 and 13
        Emulator.dismiss();
        // Moves the hero so that the restored position is a tested, non-default one.
        Emulator.step(Emulator.LEFT);
        int[] hero = Emulator.hero();
        int queue = Emulator.num("actionQueueSize");
        // A clone, since the game's own array may change or be replaced before the comparison.
        boolean[] flags = ((boolean[]) Emulator.get("doneFlags")).clone();
        backToMenuAndPlay();
        Emulator.keys(Emulator.FIRE); // Continue
        Emulator.waitFor(() -> Emulator.num("gameMode") == 64, 5000);
        assertEquals(1, Emulator.num("level"));
        assertArrayEquals(hero, Emulator.hero());
        assertEquals(2, Emulator.num("heldCount"));
        Object[] items = (Object[]) Emulator.get("heldItems");
        assertEquals(5, ((int[]) Emulator.get(items[0], "itemIds"))[0]);
        assertEquals(13, ((int[]) Emulator.get(items[1], "itemIds"))[0]);
        assertEquals(queue, Emulator.num("actionQueueSize"));
        assertTrue(Arrays.equals(flags, (boolean[]) Emulator.get("doneFlags")));
        Object taken = Emulator.find(9, "frame", -1);
        assertFalse((Boolean) Emulator.get(taken, "hasItems"));
        assertTrue(Emulator.num(taken, "x") < -1000); // parked off the map, as saved in a short
        backToMenuAndPlay();
        // DOWN moves from Continue to Restart on page 4.
        Emulator.keys(Emulator.DOWN, Emulator.FIRE); // Restart
        Emulator.waitFor(() -> Emulator.num("gameMode") == 64, 5000);
        assertEquals(0, Emulator.num("level"));
        assertEquals(133, Emulator.num("hudMode"));
        assertEquals(0, Emulator.num("heldCount"));
    }
}
