import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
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
        for (int code : keyCodes) {
            d.keyPressed(code);
            d.keyReleased(code);
        }
        CountDownLatch done = new CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        waitFor(() -> done.getCount() == 0, 5000);
    }

    private static Field field(String name) throws Exception {
        Field f = game.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the game, static or not. */
    public static Object get(String name) {
        try { return field(name).get(game); } catch (Exception e) { throw new AssertionError(e); }
    }

    public static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    public static boolean is(String name) {
        return (Boolean) get(name);
    }

    public static void set(String name, Object value) {
        try { field(name).set(game, value); } catch (Exception e) { throw new AssertionError(e); }
    }
}
