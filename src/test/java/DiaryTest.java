import static org.junit.Assert.*;

import org.junit.Test;

public class DiaryTest {
    static void page(int key, int expected) {
        Emulator.keys(key);
        assertEquals(4, Emulator.num("hudMode"));
        assertEquals(expected, Emulator.num("dialogProgress"));
        Emulator.frames();
    }

    @Test
    public void theDiaryPagesFromPlayAndFromTheEmptyItemBar() {
        Emulator.newGame(); // the diary holds pages -1 and -2, no items are held
        Emulator.dismiss();
        page(48, 0); // from play: the first page
        page(Emulator.LEFT, 0);
        Emulator.waitFor(() -> Emulator.num("lineCount") > Emulator.num("linesPerPage"), 2000);
        Emulator.keys(Emulator.DOWN); // a long page scrolls three lines a key, within its length
        assertEquals(3, Emulator.num("textScroll"));
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.UP);
        assertEquals(Emulator.num("lineCount") - Emulator.num("linesPerPage") - 3, Emulator.num("textScroll"));
        assertNull(Emulator.text(120)); // page -2: title 120, body 121, drawn once it is shown
        page(Emulator.RIGHT, 1);
        assertNotNull(Emulator.text(120));
        assertNotNull(Emulator.text(121));
        page(Emulator.RIGHT, 1);
        // A page that fits the box does not scroll, and paging starts a page at its top.
        Emulator.keys(Emulator.DOWN);
        assertEquals(0, Emulator.num("textScroll"));
        page(Emulator.LEFT, 0);
        Emulator.keys(Emulator.SOFT1);
        assertEquals(0, Emulator.num("hudMode"));
        // The item bar with nothing in it says so (string 283); FIRE and the arrows do nothing.
        assertNull(Emulator.text(283));
        Emulator.keys(Emulator.SOFT2);
        assertEquals(2, Emulator.num("hudMode"));
        Emulator.frames();
        assertNotNull(Emulator.text(283));
        Emulator.keys(Emulator.FIRE, Emulator.LEFT, Emulator.RIGHT);
        assertEquals(0, Emulator.num("selectedCount"));
        assertEquals(0, Emulator.num("dialogProgress"));
        page(48, 1); // from the item bar: the newest page
        Emulator.keys(Emulator.SOFT1);
        assertEquals(0, Emulator.num("hudMode"));
    }
}
