/*
 * Opens the more-games browser from the main menu, pages its entries with left and right, and
 * exits on the second one. A MicroEmulator Message listener records any message text holding an
 * http link. The test then checks that the link matches wapUrls[1] and that it appeared once.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    static final int BROWSER = 18;

    @Test
    public void theBrowserPagesThroughTheEntriesAndChoosingOneLeavesThroughItsLink() throws Exception {
        // Copy-on-write, because the listener can add from another thread while the test reads.
        List<String> opened = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> {
            if (text != null && text.contains("http://"))
                opened.add(text.substring(text.indexOf("http://")));
        });
        Phone.startToMainMenu();
        // Two ups from row 0 wrap to the browser's row.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(BROWSER, Phone.screen());
        assertEquals(0, GameCanvas2.linkIndex);
        int[] first = Phone.pixels();
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas2.linkIndex);
        assertFalse("another image and link", java.util.Arrays.equals(first, Phone.pixels()));
        Phone.press(Phone.RIGHT);
        // With two entries, right from the last goes back to the first.
        assertEquals("round to the first", 0, GameCanvas2.linkIndex);
        Phone.press(Phone.LEFT);
        assertEquals(1, GameCanvas2.linkIndex);

        Phone.pressLast(Phone.FIRE);
        Phone.waitFor("the end", () -> !GameCanvas2.gameThread.isAlive());
        assertTrue(GameCanvas2.wapRequested);
        Phone.waitFor("the link to open", () -> !opened.isEmpty());
        // Extra frames give a second opening time to show up before the count is checked.
        Phone.frames(5);
        assertEquals("opened once", 1, opened.size());
        assertEquals("http://" + GameCanvas2.wapUrls[1], opened.get(0));
        assertTrue(opened.get(0).endsWith("/GAMES/PENALTY"));
    }
}
