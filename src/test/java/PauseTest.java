/*
 * Tests two ways a match is paused. The first pauses with the right soft key, checks the match is
 * saved in slot 0, changes the volume and continues. It then mimics a restart by saving the
 * record, clearing slot 0 and its saved positions and time, and reloading with loadStep(2). The
 * match is continued from the main menu and must match the copy taken before. A new game over that
 * save must ask for confirmation first. The second test hides the canvas behind a Form, which must
 * pause the match. When the canvas returns, a dialog must stay open until key 8.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    static final int CONFIRM = 21, CONTINUE = 22, NO_SAVE = 24;

    static void toMatch() {
        Phone.kickOff();
        Phone.playTo(0);
    }

    @Test
    public void pauseSavesTheMatchAndContinueResumesItAlsoAfterARestart() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.FIRE);
        // Fire on the first main-menu row continues, and with no save it shows the no-save notice.
        assertEquals("nothing saved yet", NO_SAVE, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);

        Phone.newGame(0);
        Phone.press(Phone.FIRE, Phone.FIRE);
        toMatch();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the pause menu", Phone.index("backIndex"), Phone.screen());
        assertTrue("saved in its mode's slot", RaceGame.slotInProgress[0]);
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("volume", 1, ((Number) Phone.field(GameCanvas2.class, "volumeLevel")).intValue());
        Phone.press(Phone.LEFT);
        assertEquals("below 1 round to the top", 5, ((Number) Phone.field(GameCanvas2.class, "volumeLevel")).intValue());
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals("continue", 3, GameCanvas2.screenState);
        assertEquals(0, RaceGame.state);

        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("main menu", Phone.index("resumeIndex"), Phone.screen());
        // A copy is kept to compare with the positions after the reload.
        int[] posX = Phone.ints("posX").clone();
        int elapsed = Phone.game("elapsedTicks");

        // the next start reads the record back: the saved match is there again
        GameCanvas2.saveRecordState();
        // Clearing the flag and the saved arrays first means only the reload can mark slot 0 as in
        // progress again.
        RaceGame.slotInProgress[0] = false;
        Phone.setField(RaceGame.class, "savedPosX", new int[3][19]);
        Phone.setField(RaceGame.class, "savedElapsed", new int[3]);
        GameCanvas2.loadStep(2);
        assertTrue(RaceGame.slotInProgress[0]);

        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(CONTINUE, Phone.screen());
        // The second row is the tournament, whose slot holds nothing.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("the tournament's slot is empty", NO_SAVE, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        Phone.waitFor("the match again", () -> RaceGame.state == 0);
        assertArrayEquals(posX, Phone.ints("posX"));
        assertEquals(elapsed, Phone.game("elapsedTicks"));

        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.newGame(0);
        assertEquals("a new game over a saved one asks first", CONFIRM, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas2.screenState);
        assertEquals("a new game", 2, RaceGame.state);
    }

    @Test
    public void hidingTheGameInAMatchPausesItAndADialogWaitsForKey8() throws Exception {
        // Works whether or not the first test left the MIDlet running; two right soft presses back
        // out to the main menu.
        if (GameCanvas2.instance == null)
            Phone.startToMainMenu();
        else
            Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas2.screenState == 2 && Phone.screen() == Phone.index("resumeIndex"));
        Phone.newGame(0);
        // A save left by the first test makes the new game ask first.
        if (Phone.screen() == CONFIRM)
            Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, Phone.FIRE);
        toMatch();
        Display display = Display.getDisplay(GameCanvas2.midlet);
        // Showing another Displayable hides the canvas, which must pause the match.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause menu", () -> GameCanvas2.screenState == 2);
        assertEquals(Phone.index("backIndex"), Phone.screen());
        display.setCurrent(GameCanvas2.instance);
        Phone.waitFor("the canvas", () -> GameCanvas2.instance.isShown());
        assertTrue("the dialog", (Boolean) Phone.field(GameCanvas2.class, "dialogOpen"));
        int[] screen = Phone.pixels();
        int dark = 0;
        // Counts pure black pixels, ignoring alpha, in a block of the 208-pixel-wide frame; over
        // 100 is taken as the dialog's text.
        for (int y = 52; y < 156; y++)
            for (int x = 10; x < 198; x++)
                if ((screen[y * 208 + x] & 0xFFFFFF) == 0)
                    dark++;
        assertTrue("the dialog's text shows on its white box", dark > 100);
        Phone.press(Phone.DOWN);
        assertTrue("other keys leave it open", (Boolean) Phone.field(GameCanvas2.class, "dialogOpen"));
        assertEquals(0, Phone.selected());
        // Only key 8 closes the dialog.
        Phone.press('8');
        assertFalse((Boolean) Phone.field(GameCanvas2.class, "dialogOpen"));
        Phone.press(Phone.FIRE);
        assertEquals("continue", 3, GameCanvas2.screenState);
    }
}
