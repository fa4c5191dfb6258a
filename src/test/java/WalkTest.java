/*
 * Walks the hero in a new game. Every direction key steps diagonally, walking into each wall stops
 * within 200 steps, and the camera follows within the level bounds. An object stops the hero close
 * to it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
    @Test
    public void keysMoveDiagonallyWallsAndObjectsStopAndTheCameraStaysInBounds() {
        Emulator.newGame();
        Emulator.dismiss();
        // Rows hold the key, then the signs of the x and y changes. Keys 49, 57, 51 and 55 move
        // like LEFT, RIGHT, UP and DOWN.
        int[][] moves = {{Emulator.LEFT, -1, -1}, {Emulator.RIGHT, 1, 1}, {Emulator.UP, 1, -1}, {Emulator.DOWN, -1, 1},
            {49, -1, -1}, {57, 1, 1}, {51, 1, -1}, {55, -1, 1}};
        for (int[] m : moves) {
            int[] from = Emulator.hero();
            assertTrue(Emulator.step(m[0]));
            Emulator.dismiss();
            int[] to = Emulator.hero();
            assertEquals(m[1], Integer.signum(to[0] - from[0]));
            assertEquals(m[2], Integer.signum(to[1] - from[1]));
        }
        // The camera scrolls with the hero, but never on past the level's bounds (levelBounds).
        int camX = Emulator.num("cameraX"), camY = Emulator.num("cameraY");
        int left = -Emulator.num("limitLeft"), top = -Emulator.num("limitTop");
        int right = -Emulator.num("limitRight") + Emulator.num("screenWidth");
        int bottom = -Emulator.num("limitBottom") + Emulator.num("screenHeight");
        boolean followed = false;
        for (int key : new int[] {Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN}) {
            int n = 0;
            while (Emulator.step(key)) {
                Emulator.dismiss();
                assertTrue("walked through a wall", ++n < 200);
                int x = Emulator.num("cameraX"), y = Emulator.num("cameraY");
                assertTrue(x <= camX || x < left + 3);
                assertTrue(x >= camX || x > right - 3);
                assertTrue(y <= camY || y < top + 3);
                assertTrue(y >= camY || y > bottom - 3);
                followed |= x != camX || y != camY;
                camX = x;
                camY = y;
            }
        }
        assertTrue(followed);
        // An object is a point obstacle: line up with it on one diagonal, then walk at it on the other.
        Object panel = Emulator.npc(1);
        // LEFT and RIGHT keep y - x fixed, while UP lowers it and DOWN raises it, so d fixes the
        // line that runs through the panel.
        int d = Emulator.num(panel, "y") - Emulator.num(panel, "x");
        // Steps until the hero's y - x lies in d - 17 to d - 5. For example, with d = 100, a hero
        // at 110 steps UP.
        for (int[] h = Emulator.hero(); h[1] - h[0] < d - 17 || h[1] - h[0] > d - 5; h = Emulator.hero()) {
            Emulator.step(h[1] - h[0] > d - 5 ? Emulator.UP : Emulator.DOWN);
            Emulator.dismiss();
        }
        int a = Emulator.num(panel, "x") + Emulator.num(panel, "y") + 24;
        // Walks along that line toward the panel, comparing x + y with offsets 29 and 24, until a
        // step is refused or 100 steps pass.
        for (int i = 0; i < 100 && Emulator.step(Emulator.hero()[0] + Emulator.hero()[1] + 29 > a ? Emulator.LEFT : Emulator.RIGHT); i++) {
            Emulator.dismiss();
        }
        // Ending within 13 of the panel's sum shows the object blocked the hero.
        assertTrue(Math.abs(Emulator.hero()[0] + Emulator.hero()[1] + 29 - a) <= 13);
    }
}
