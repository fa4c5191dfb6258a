import static org.junit.Assert.*;

/** Shared steps of the puzzle tests (not a test class). */
final class Puzzle {
    private Puzzle() {}

    /** Continues a saved game on the level, with the one-time hints and the level-0 intro already seen. */
    static void resume(int level, boolean hard, int[] items, int... flags) {
        int[] all = java.util.Arrays.copyOf(flags, flags.length + 6);
        System.arraycopy(new int[] {30, 46, 47, 48, 49, 50}, 0, all, flags.length, 6);
        Emulator.resume(level, hard, items, new int[0], all, 232, 208);
        Emulator.dismiss();
    }

    /** Walks to the object, presses FIRE and checks that the puzzle's HUD opened. */
    static Object enter(Object target, int hud) {
        Emulator.approach(target);
        Emulator.keys(Emulator.FIRE);
        assertEquals(hud, Emulator.num("hudMode"));
        return target;
    }

    /** Waits until the puzzle screen has loaded its pictures (a failed load leaves the field null). */
    static void drawn(String images) {
        Emulator.waitFor(() -> {
            Object o = Emulator.get(images);
            return o instanceof Object[] ? ((Object[]) o)[((Object[]) o).length - 1] != null : o != null;
        }, 5000);
    }

    /** The left soft key leaves the puzzle unsolved, back to play; FIRE opens it again. */
    static void leaveAndReturn(int hud, int flag) {
        Emulator.keys(Emulator.SOFT1);
        assertEquals(0, Emulator.num("hudMode"));
        assertFalse(Emulator.flag(flag));
        Emulator.keys(Emulator.FIRE);
        assertEquals(hud, Emulator.num("hudMode"));
    }

    /** Presses the key n times. */
    static void press(int key, int n) {
        for (int i = 0; i < n; i++) Emulator.keys(key);
    }

    /** Dismisses the success text; the reward item comes in HUD 8. */
    static void assertReward(int item) {
        Emulator.keys(Emulator.FIRE);
        assertEquals(8, Emulator.num("hudMode"));
        assertArrayEquals(new int[] {item}, Emulator.items());
    }

    static void assertParked(Object sprite) {
        assertEquals(123456, Emulator.num(sprite, "x"));
    }
}
