/*
 * Types on the name-entry screen, reached through the awards screen after earning badge 0. The
 * multi-tap rules depend on timing. Presses of one key within the pause cycle its letters, and a
 * long hold gives the digit. A pause commits the letter, so the next press starts a new one. clear
 * deletes until the text is empty and then waits out that pause, so each test starts fresh.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The multi-tap rules of the name entry, typed on the keypad. */
public class NameEntryTest {
    static final int AWARDS = 8, NAME = 9;

    @BeforeClass
    public static void toNameEntry() throws Exception {
        Phone.startToMainMenu();
        GameCanvas2.awardBadge(0, 0);
        Phone.waitFor("the card", () -> (Boolean) Phone.field(GameCanvas2.class, "cardShown"));
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(NAME, Phone.screen());
    }

    static String typed() {
        return Phone.field(GameCanvas2.class, "inputText").toString();
    }

    static int cursor() {
        return (Integer) Phone.field(GameCanvas2.class, "cursorPos");
    }

    static void clear() {
        while (typed().length() > 0)
            Phone.press(Phone.RIGHT_SOFT);
        // Fourteen frames outlast the multi-tap pause, so the next key starts a new letter.
        Phone.frames(14);
    }

    @Test
    public void aKeyGivesItsLettersInTurnAndItsDigitWhenHeld() {
        clear();
        // Key 7 cycles P, Q, R, S, an accented S and 7, so three presses give R and four more come
        // round to P.
        Phone.press('7', '7', '7');
        assertEquals("P Q R", "R", typed());
        Phone.press('7', '7', '7', '7');
        assertEquals("S, the accented S, 7, then round again", "P", typed());
        Phone.frames(14);
        // Sixteen frames held counts as a long press.
        Phone.hold('4', 16);
        assertEquals("held long: the digit", "P4", typed());
        Phone.frames(14);
        Phone.press('4');
        assertEquals("after a pause a new letter", "P4G", typed());
    }

    @Test
    public void theCursorMovesAndLettersGoInAtIt() {
        clear();
        // The pause after each key commits it, so 2 then 3 type AD.
        Phone.press('2');
        Phone.frames(14);
        Phone.press('3');
        Phone.frames(14);
        Phone.press(Phone.LEFT);
        assertEquals(1, cursor());
        // Goes in at cursor 1, between A and D, and the cursor moves past it.
        Phone.press('6');
        assertEquals("AMD", typed());
        assertEquals(2, cursor());
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("not past the end", 3, cursor());
        // Two lefts put the cursor at 1, so delete removes the A before it.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.RIGHT_SOFT);
        assertEquals("delete takes the letter before the cursor", "MD", typed());
    }

    @Test
    public void aNameHasTenCharactersAtMost() {
        clear();
        // Twelve presses, two past the limit of ten, so the last two are dropped.
        for (int n = 0; n < 12; n++) {
            Phone.press('8');
            Phone.frames(14);
        }
        assertEquals("TTTTTTTTTT", typed());
    }

    @Test
    public void deleteTakesOneLetterAPressALongPressClearsAndBackLeavesAnEmptyEntry() {
        clear();
        Phone.press('2');
        Phone.frames(14);
        Phone.press('3');
        Phone.frames(14);
        Phone.press('4');
        // The two deletes come without a pause and still remove one letter each, G and then D.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("one letter a press, however quick", "A", typed());
        Phone.press('5');
        Phone.frames(14);
        Phone.press('6');
        Phone.hold(Phone.RIGHT_SOFT, 16);
        assertEquals("", typed());
        assertEquals(NAME, Phone.screen());
        // Back on an empty entry leaves for the awards screen, and fire opens the entry again.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(AWARDS, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(NAME, Phone.screen());
    }
}
