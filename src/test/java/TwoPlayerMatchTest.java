/*
 * Sets up a match for two human players and checks the choosing of caps: player 2 cannot take
 * player 1's cap. It also checks the choosing of formations. In play it checks that the match
 * waits on each human's turn, with no computer move, until that player presses fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TwoPlayerMatchTest {
    @Test
    public void twoHumansPickDifferentCapsAndEachPlaysHisOwnTurns() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame(0);
        // Right on the setup screen raises the number of human players to two.
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.game("humanCount"));
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("player 2 chooses", 1, Phone.game("choiceIndex"));
        assertEquals("the first free cap", 1, Phone.ints("choices")[1]);
        Phone.press(Phone.LEFT, Phone.FIRE);
        // Still in the cap choice, and still player 2 choosing.
        assertEquals("player 1's cap is refused", 3, RaceGame.state);
        assertEquals(1, Phone.game("choiceIndex"));
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(4, RaceGame.state);
        assertEquals(15, Phone.ints("sideCard")[1]);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("each side's formation", 2, Phone.ints("sideFormation")[1]);
        Phone.waitFor("the coin toss", () -> RaceGame.state == 6 && Phone.game("tick") > 10);
        Phone.press(Phone.FIRE);
        Phone.waitForSubMode(4);
        Phone.press(Phone.FIRE);
        // Each pass waits 30 frames on a human's turn to show that nothing plays it. Two fire
        // presses then hand the turn to the other side.
        for (int turn = 0; turn < 2; turn++) {
            int side = Phone.game("selectedIndex");
            Phone.playTo(side);
            Phone.frames(30);
            assertEquals("nobody plays a human's turn", 0, RaceGame.subMode);
            Phone.press(Phone.FIRE, Phone.FIRE);
            Phone.playTo(1 - side);
        }
    }
}
