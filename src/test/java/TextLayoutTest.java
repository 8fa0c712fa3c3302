/*
 * Checks that text wrapping and measuring agree on the English word table, where each text id
 * holds an array of lines, each an array of glyph bytes. wrapText rewrites that entry in place, so
 * a test reads the original lines before wrapping them. The shortest text stays one line at any
 * width, so its measure is the same whichever test runs first.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextLayoutTest {
    static final int ENGLISH = 1, LONG_ROW = 102, TOURNAMENT = 19;

    @BeforeClass
    public static void loadTexts() throws Exception {
        Phone.startToMenu();
        // The same answers as startToMainMenu, English and music off, so the English texts are
        // loaded.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
    }

    static byte[][] lines(int id) {
        return ((byte[][][][]) Phone.field(GameCanvas2.class, "wordTable"))[ENGLISH][id];
    }

    @Test
    public void wrapTextSplitsARowIntoLinesWithinTheWidthKeepingEveryWord() {
        // Counted before wrapping, since the wrap replaces the stored lines.
        int words = spaceless(lines(LONG_ROW));
        assertEquals(1, lines(LONG_ROW).length);
        assertTrue(GameCanvas2.measureLine(LONG_ROW, 0, ENGLISH) > 100);
        GameCanvas2.wrapText(LONG_ROW, 100, ENGLISH);
        byte[][] wrapped = lines(LONG_ROW);
        assertTrue(wrapped.length > 1);
        for (int line = 0; line < wrapped.length; line++)
            assertTrue("line " + line + " fits", GameCanvas2.measureLine(LONG_ROW, line, ENGLISH) <= 100);
        assertEquals("every word is kept", words, spaceless(wrapped));
    }

    static int spaceless(byte[][] lines) {
        int count = 0;
        for (byte[] line : lines)
            for (byte glyph : line)
                count += glyph != 0 ? 1 : 0; // glyph 0 is the space, the first character
        return count;
    }

    @Test
    public void aWordWiderThanTheWidthStaysWhole() {
        // The word is 10 glyphs and is far wider than 10 pixels, yet it is not broken.
        GameCanvas2.wrapText(TOURNAMENT, 10, ENGLISH);
        assertEquals(1, lines(TOURNAMENT).length);
        assertEquals(10, lines(TOURNAMENT)[0].length);
    }

    @Test
    public void storedTextsAndRuntimeStringsMeasureAlike() {
        int stored = GameCanvas2.measureLine(TOURNAMENT, 0, ENGLISH);
        // With id -1 a label is only its string, so the runtime string must measure like the
        // stored text of the same word.
        assertEquals(stored, GameCanvas2.measureLabel(-1, "TOURNAMENT", GameCanvas2.textColors[0]));
        assertTrue(GameCanvas2.measureLabel(-1, "TOURNAMENTS", 0) > stored);
        assertEquals("a label is the text and the string", stored + GameCanvas2.measureLabel(-1, ": 3", 0),
                GameCanvas2.measureLabel(TOURNAMENT, ": 3", 0));
    }
}
