/*
 * Walks every row of the options screen. Each change is checked in the field it sets and, through
 * change, in the row's pixels. It then checks that the values survive a save and a reload. The
 * game exits through the menu, which saves, and every field is then set to a different value
 * before loadStep(2) runs. So the last assertions pass only if the record store held the changes.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest {
    static final int OPTIONS = 5, NOTICE = 25;

    static boolean flag(String name) {
        return (Boolean) Phone.field(GameCanvas2.class, name);
    }

    static int volume() {
        // volumeLevel is a byte, so it is read through Number.
        return ((Number) Phone.field(GameCanvas2.class, "volumeLevel")).intValue();
    }

    /** Changes the row's setting with the key and checks that the row shows the new value. */
    static void change(int key) {
        int[] before = Phone.pixels();
        Phone.press(key);
        assertFalse("the row shows its new value", Arrays.equals(before, Phone.pixels()));
    }

    @Test
    public void everyOptionChangesShowsItsValueAndIsKeptInTheRecordStore() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(OPTIONS, Phone.screen());

        // reset first, so that every later change is a change from the defaults
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(OPTIONS, Phone.screen());
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.selected());

        assertEquals(5, volume());
        // From the default 5, right wraps to 0 and turns the music off; the two lefts end at 4
        // with the music back on.
        change(Phone.RIGHT);
        assertEquals("past the top the music goes off", 0, volume());
        assertFalse(flag("musicOn"));
        change(Phone.LEFT);
        change(Phone.LEFT);
        assertEquals(4, volume());
        assertTrue(flag("musicOn"));

        Phone.press(Phone.DOWN);
        change(Phone.FIRE);
        assertFalse("vibration", flag("vibrateOn"));
        Phone.press(Phone.DOWN);
        change(Phone.FIRE);
        assertFalse("hints", GameCanvas2.hintsOn);

        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse("obstacles", RaceGame.obstaclesEnabled);
        // The obstacle and computer-level rows open a notice as well as changing; the right soft
        // key closes it.
        assertEquals("applies from the next game", NOTICE, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.RIGHT);
        assertEquals("computer level", 2, RaceGame.aiLevel);
        assertEquals(NOTICE, Phone.screen());
        // Levels run 0 to 2: right from 2 wraps to 0, and left from 0 wraps back to 2.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT);
        assertEquals("past the hardest comes the easiest", 0, RaceGame.aiLevel);
        Phone.press(Phone.RIGHT_SOFT, Phone.LEFT);
        assertEquals(2, RaceGame.aiLevel);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        change(Phone.FIRE);
        assertFalse("radar", RaceGame.showHud);

        int[] english = Phone.pixels();
        Phone.press(Phone.DOWN, Phone.FIRE);
        // The language row opens a list, whose first entry sets languageIndex 0.
        assertEquals(Phone.index("optionsLanguageList"), Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals("Polish", 0, GameCanvas2.languageIndex);
        assertFalse("the texts change", Arrays.equals(english, Phone.pixels()));

        // leave through the menu, which saves, then read the record back as the next start does
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.pressLast(Phone.FIRE);
        Phone.waitFor("the end", () -> !GameCanvas2.gameThread.isAlive());
        // Each field is set away from its saved value, so only loading from the record can bring
        // it back.
        Phone.setField(GameCanvas2.class, "vibrateOn", true);
        Phone.setField(GameCanvas2.class, "volumeLevel", (byte) 5);
        Phone.setField(GameCanvas2.class, "savedLanguage", -1);
        GameCanvas2.hintsOn = true;
        RaceGame.obstaclesEnabled = true;
        RaceGame.aiLevel = 1;
        RaceGame.showHud = true;
        GameCanvas2.loadStep(2);
        assertEquals(4, volume());
        assertFalse(flag("vibrateOn"));
        assertFalse(GameCanvas2.hintsOn);
        assertFalse(RaceGame.obstaclesEnabled);
        assertEquals(2, RaceGame.aiLevel);
        assertFalse(RaceGame.showHud);
        // 0 is the Polish picked above.
        assertEquals(0, Phone.field(GameCanvas2.class, "savedLanguage"));
    }
}
