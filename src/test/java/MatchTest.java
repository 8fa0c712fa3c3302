/*
 * Plays one single match against the computer from the menus to full time, driving RaceGame by key
 * presses. It walks the pre-match states in order: players 2, cap choice 3, face-off 4, formation
 * 5 and coin toss 6. In play it checks choosing, aiming and shooting a cap, moving the camera, an
 * idle turn passing, and half time swapping ends. At full time the saved slot must be cleared.
 * Timers are set close to their limits with Phone.setField so each rule fires within a few frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MatchTest {
    static final int HALF = 3637;

    static int side() {
        return Phone.game("selectedIndex");
    }

    @Test
    public void singleMatchAgainstTheComputerFromCapChoiceToFullTime() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame(0);
        assertEquals("number of players", 2, RaceGame.state);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("cap choice", 3, RaceGame.state);
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(6, Phone.ints("choices")[0]);
        Phone.press(Phone.FIRE);
        assertEquals("face-off", 4, RaceGame.state);
        assertEquals(6, Phone.ints("sideCard")[0]);
        // The computer's side gets a card different from the human's 6.
        assertNotEquals("no two alike", 6, Phone.ints("sideCard")[1]);
        Phone.press(Phone.FIRE, Phone.RIGHT);
        assertEquals("formation", 5, RaceGame.state);
        assertEquals(1, Phone.ints("sideFormation")[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the coin toss", () -> RaceGame.state == 6 && Phone.game("tick") > 10);
        Phone.press(Phone.FIRE);
        Phone.waitForSubMode(4);
        Phone.press(Phone.FIRE);

        Phone.playTo(0);
        assertEquals("obstacles are on", 19, Phone.game("entityCount"));
        assertEquals("the computer's level", RaceGame.aiLevel, Phone.game("aimSkill"));
        assertEquals("the hint: choose a cap", 74, Phone.game("messageId"));
        int[] posX = Phone.ints("posX"), posY = Phone.ints("posY");
        int first = Phone.game("activeEntity");
        Phone.press(Phone.LEFT);
        // If left leaves the active cap unchanged, right is tried instead, so the test does not
        // depend on where the first cap sits.
        if (Phone.game("activeEntity") == first)
            Phone.press(Phone.RIGHT);
        assertNotEquals("the arrows choose another cap", first, Phone.game("activeEntity"));
        int cap = Phone.game("activeEntity");
        assertTrue(cap < 5);
        Phone.press(Phone.FIRE);
        assertEquals("aiming", 1, RaceGame.subMode);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the left soft key goes back to choosing", 0, RaceGame.subMode);
        Phone.press(Phone.FIRE);
        int angle = Phone.ints("angle")[cap];
        Phone.hold(Phone.LEFT, 4);
        assertNotEquals("left turns the aim", angle, Phone.ints("angle")[cap]);
        Phone.hold(Phone.UP, 12);
        // Twelve frames of up is enough to reach the top power, 600.
        assertEquals("up raises the power to the top", 600, Phone.ints("power")[cap]);
        // Copied before firing, so the moved position can be compared afterwards.
        int x = posX[cap], y = posY[cap];
        Phone.press(Phone.FIRE);
        Phone.waitFor("the shot to stop", () -> RaceGame.subMode != 2);
        assertTrue("the cap moved", posX[cap] != x || posY[cap] != y);
        Phone.playTo(1);
        Phone.playTo(0);

        int cameraX = Phone.game("cameraOffsetX");
        Phone.press('1');
        assertTrue("1 moves the camera", Phone.game("cameraOffsetX") < cameraX);
        // Two ticks short of idleLimit, so the turn passes to side 1 within a few frames instead
        // of after the full limit.
        Phone.setField(RaceGame.class, "idleTicks", Phone.game("idleLimit") - 2);
        Phone.waitFor("an idle turn to pass", () -> side() == 1);

        int[] teams = Phone.ints("sideTeam").clone();
        // HALF - 2 puts half time two ticks away.
        Phone.setField(RaceGame.class, "elapsedTicks", HALF - 2);
        Phone.play("half time", () -> RaceGame.subMode == 5);
        assertEquals("half time swaps ends", teams[0], Phone.ints("sideTeam")[1]);
        assertEquals(teams[1], Phone.ints("sideTeam")[0]);
        Phone.press(Phone.FIRE);

        // Twice HALF is the end of the second half, with the same two-tick margin.
        Phone.setField(RaceGame.class, "elapsedTicks", 2 * HALF - 2);
        Phone.play("full time", () -> RaceGame.state == 7);
        // The slot still shows in progress on the result screen and is cleared only once fire
        // returns to the menus.
        assertTrue(RaceGame.slotInProgress[0]);
        Phone.press(Phone.FIRE);
        assertEquals("back to the menus", 2, GameCanvas2.screenState);
        assertFalse("the finished game is no longer saved", RaceGame.slotInProgress[0]);
    }
}
