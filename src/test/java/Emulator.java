import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs SH headless in the test's JVM, as the phone does: MicroEmulator loads the MIDlet through its
 * own class loader, so a test reaches the game's fields through the running canvas, not through
 * the classes it was compiled against. Start once per test class.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -21, SOFT2 = -22;

    /** The GameScreen that start() found, still readable after the MIDlet ends. */
    public static Canvas game;

    private Emulator() {}

    /** Starts SH with the given JAD's properties and returns once a Canvas is shown. */
    public static void start(String jad) {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--device", "device/device.xml",
            "--logCallLocation", "false", "SH", "--propertiesjad", jad});
        waitFor(() -> canvas() != null, 10000);
        game = canvas();
    }

    public static void start() {
        start("target/SH.jad");
    }

    /** Polls every 10 ms until the condition holds; fails after timeoutMillis. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMillis + " ms");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    /** The Canvas now shown, or null. */
    public static Canvas canvas() {
        DisplayAccess d = display();
        Displayable c = d == null ? null : d.getCurrent();
        return c instanceof Canvas ? (Canvas) c : null;
    }

    /** Presses and releases each key in turn, as the emulator does, and returns once the game has handled them. */
    public static void keys(int... keyCodes) {
        DisplayAccess d = display();
        javax.microedition.lcdui.Display screen = d.getDisplay();
        for (int code : keyCodes) {
            d.keyPressed(code);
            d.keyReleased(code);
        }
        CountDownLatch done = new CountDownLatch(1);
        screen.callSerially(done::countDown);
        // A key that ends the MIDlet may leave no one to run the call.
        waitFor(() -> done.getCount() == 0 || canvas() == null, 5000);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the game, static or not. */
    public static Object get(String name) {
        return get(game, name);
    }

    /**
     * A field of the game or of one of its objects, such as a Sprite, read under the game's lock as
     * its threads do: a frame in progress may change fields for a moment and put them back.
     */
    public static Object get(Object owner, String name) {
        synchronized (game) {
            try { return field(owner, name).get(owner); } catch (Exception e) { throw new AssertionError(e); }
        }
    }

    public static int num(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) {
        synchronized (game) {
            try { field(owner, name).set(owner, value); } catch (Exception e) { throw new AssertionError(e); }
        }
    }

    /** The first of the level's objects of the given type whose field (frame or linkId) is n. */
    public static Object find(int type, String field, int n) {
        for (int i = 0; i < num("npcCount"); i++)
            if (num(npc(i), "spriteType") == type && num(npc(i), field) == n) return npc(i);
        throw new AssertionError("no object of type " + type + " with " + field + " " + n);
    }

    /** String id of the game's string table, as the game has it cached. */
    public static String text(int id) {
        return ((String[]) get("labels"))[id];
    }

    /** Checks that the game shows string id as its current text. */
    public static void assertText(int id) {
        org.junit.Assert.assertSame(text(id), get("currentString"));
    }

    /** The hero's position on the map. */
    public static int[] hero() {
        return new int[] {num("heroScreenX") - num("cameraX"), num("heroScreenY") - num("cameraY")};
    }

    /** Holds a direction key until the hero has moved or three frames are drawn; false when he did not move. */
    public static boolean step(int key) {
        int[] from = hero();
        int t = num("animTick");
        display().keyPressed(key);
        waitFor(() -> !java.util.Arrays.equals(from, hero()) || num("animTick") >= t + 3, 5000);
        display().keyReleased(key);
        keys();
        return !java.util.Arrays.equals(from, hero());
    }

    /** Starts the MIDlet on a fresh store, answers the sound prompt with No, chooses Play and waits for level 0. */
    public static void newGame() {
        start();
        waitFor(() -> num("gameMode") == 2, 10000);
        keys(FIRE, FIRE);
        waitFor(() -> num("gameMode") == 64, 10000);
    }

    /**
     * Writes a saved game as saveGame lays it out (record 2: levels, pending level, hard mode;
     * record 3: held items, diary, flags, camera and hero), then continues it from the main menu.
     * The hero stands at map position (x, y).
     */
    public static void resume(int level, boolean hard, int[] items, int[] diary, int[] flags, int x, int y) {
        start();
        waitFor(() -> num("gameMode") == 2, 10000);
        keys(FIRE);
        try {
            RecordStore store = RecordStore.openRecordStore("shm", true);
            store.setRecord(2, new byte[] {(byte) level, (byte) level, -1, (byte) (hard ? 1 : 0)}, 0, 4);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(items.length);
            for (int item : items) out.write(item);
            out.write(diary.length);
            for (int entry : diary) out.write(entry);
            boolean[] set = new boolean[51];
            for (int flag : flags) set[flag] = true;
            out.write(set.length);
            for (boolean flag : set) out.writeBoolean(flag);
            out.writeShort(80 - x);
            out.writeShort(94 - y);
            out.writeShort(80);
            out.writeShort(94);
            out.writeShort(2);
            store.setRecord(3, bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        keys(FIRE);
        if (num("menuPage") != 4) throw new AssertionError("no Continue offered");
        keys(FIRE);
        waitFor(() -> num("gameMode") == 64, 10000);
    }

    /** Dismisses texts until the plain walking HUD stays for a few frames. */
    public static void dismiss() {
        for (int i = 0; i < 20; i++) {
            if (num("hudMode") == 0) {
                frames();
                if (num("hudMode") == 0) return;
            }
            keys(FIRE);
        }
        throw new AssertionError("HUD " + num("hudMode") + " stays");
    }

    /** Waits until the game has drawn two more frames. */
    public static void frames() {
        int t = num("animTick");
        waitFor(() -> num("animTick") >= t + 2, 5000);
    }

    /** The ids of the held items, in order. */
    public static int[] items() {
        int[] ids = new int[num("heldCount")];
        for (int i = 0; i < ids.length; i++) ids[i] = ((int[]) get(((Object[]) get("heldItems"))[i], "itemIds"))[0];
        return ids;
    }

    /** Whether flag i of doneFlags is set. */
    public static boolean flag(int i) {
        return ((boolean[]) get("doneFlags"))[i];
    }

    /** The level's object at index i of npcs. */
    public static Object npc(int i) {
        return ((Object[]) get("npcs"))[i];
    }

    /** Opens the action menu on the object at hand and chooses Observe 0, Take 1, Move 2, Open 3, Back 4 or Use 5. */
    public static void act(int verb) {
        keys(FIRE);
        if (num("hudMode") != 1) throw new AssertionError("no action menu, HUD " + num("hudMode"));
        if (verb == 5) keys(RIGHT);
        else {
            keys(LEFT);
            for (int i = 0; i < verb; i++) keys(DOWN);
        }
        keys(FIRE);
    }

    /** Walks diagonally, as a player does, until the given object is the one FIRE acts on. */
    public static void approach(Object target) {
        for (int i = 0; i < 300; i++) {
            if (is("actionReady") && get("current") == target && num("hudMode") == 0) return;
            if (num("hudMode") == 256 || num("hudMode") == 512) { keys(FIRE); continue; }
            int[] h = hero();
            int dx = num(target, "x") + num(target, "width") / 2 - h[0] - 8;
            int dy = num(target, "y") + num(target, "height") / 2 - h[1] - 18;
            int a = dx + dy, b = dx - dy;
            int key = Math.abs(a) >= Math.abs(b) ? (a > 0 ? RIGHT : LEFT) : (b > 0 ? UP : DOWN);
            if (!step(key)) step(Math.abs(a) < Math.abs(b) ? (a > 0 ? RIGHT : LEFT) : (b > 0 ? UP : DOWN));
        }
        throw new AssertionError("could not reach the object");
    }

    public static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    public static boolean is(String name) {
        return (Boolean) get(name);
    }

    public static void set(String name, Object value) {
        set(game, name, value);
    }
}
