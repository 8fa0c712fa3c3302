/*
 * Checks the main menu, which toMainMenu reaches once with the vendor and version given as JAD
 * entries. The tests share one running MIDlet, so each ends with key presses that put the
 * selection back on row 0 for the next. The help test covers the slot count, scrolling of a long
 * row and page turns. The about test reads the name, version and vendor taken from the JAD.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {
    static final int HELP = 10;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.startToMenu("MIDlet-Vendor: Test Vendor", "MIDlet-Version: 2.5.1");
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(Phone.index("resumeIndex"), Phone.screen());
    }

    @Test
    public void listSelectionWrapsAround() {
        assertEquals(0, Phone.selected());
        Phone.press(Phone.UP);
        // Eight rows: up from row 0 wraps to row 7.
        assertEquals("from the first row up to the last", 7, Phone.selected());
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.selected());
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.selected());
        // Back to row 0 for the next test.
        Phone.press(Phone.UP, Phone.UP);
    }

    @Test
    public void helpListScrollsLongRowsAndItsPagesTurnWithLeftAndRight() {
        // Row 4 opens help.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(HELP, Phone.screen());
        // Five, matching the pages HELP + 1 to HELP + 5 that the page turns cycle through.
        assertEquals(5, ((short[]) Phone.field(GameCanvas2.class, "itemSlots"))[HELP]);
        Phone.press(Phone.DOWN, Phone.DOWN);
        short before = (Short) Phone.field(GameCanvas2.class, "scrollOffset");
        // The offset moves only while frames run, hence the wait.
        Phone.frames(8);
        assertTrue("the long row scrolls", (Short) Phone.field(GameCanvas2.class, "scrollOffset") < before);

        Phone.press(Phone.FIRE);
        // Row 2 opens page HELP + 3, as pages are numbered from HELP + 1.
        assertEquals("third page", HELP + 3, Phone.screen());
        Phone.press(Phone.RIGHT);
        assertEquals(HELP + 4, Phone.screen());
        // itemSelected is zero-based, so page HELP + 4 sits at index 3.
        assertEquals("the list follows the page", 3, ((short[]) Phone.field(GameCanvas2.class, "itemSelected"))[HELP]);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("from the last page to the first", HELP + 1, Phone.screen());
        Phone.press(Phone.LEFT);
        assertEquals(HELP + 5, Phone.screen());
        assertEquals(4, ((short[]) Phone.field(GameCanvas2.class, "itemSelected"))[HELP]);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(HELP, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.index("resumeIndex"), Phone.screen());
        // From row 4 back to row 0.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
    }

    @Test
    public void aboutShowsNameVersionAndVendorFromTheJad() throws Exception {
        // Three ups from row 0 wrap to row 5, the about entry.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(17, Phone.screen());
        assertEquals("KAPSLE", Phone.field(GameCanvas2.class, "gameName"));
        // The version keeps a leading space, and the vendor is upper-cased.
        assertEquals(" 2.5.1", Phone.field(GameCanvas2.class, "versionText"));
        assertEquals("TEST VENDOR", Phone.field(GameCanvas2.class, "vendorName"));
        int[] about = Phone.pixels();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.index("resumeIndex"), Phone.screen());
        assertFalse(java.util.Arrays.equals(about, Phone.pixels()));
        // Three downs from row 5 wrap back to row 0.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
    }
}
