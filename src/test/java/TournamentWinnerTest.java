/*
 * Plays a tournament in which the human wins every match 2-0 through fullTime, while matches
 * between computers get their made-up results. The human plays three matches to the title, then
 * the winner screen shows the award cards. Back in the menus, the badges for reaching the
 * semi-final and the final, winning the tournament and winning by two goals are checked.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TournamentWinnerTest {
    @Test
    public void theHumanWinsEveryRoundAndTheWinnerScreenShowsWithItsAwards() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame(1);
        Phone.press(Phone.FIRE, Phone.FIRE);
        int[] lineup = Phone.ints("lineup");
        int humanMatches = 0;
        while (RaceGame.state == 8) {
            Phone.fire();
            boolean[] ready = (boolean[]) Phone.field(RaceGame.class, "sideComputer");
            if (ready[0] && ready[1]) {
                Phone.fire();
            } else {
                Phone.kickOff();
                // The human's side gets 2 and the computer's 0, whichever side the human plays.
                Phone.fullTime(ready[0] ? 0 : 2, ready[0] ? 2 : 0);
                humanMatches++;
            }
            assertEquals(7, RaceGame.state);
            Phone.fire();
        }
        assertEquals("first round, semi-final, final", 3, humanMatches);
        assertEquals("the winner screen", 9, RaceGame.state);
        // Winners fill lineup from slot 8, one per stage, so the final, stage 6, puts its winner
        // in slot 8 + 6 = 14.
        assertEquals("player 1 won", 0, lineup[14]);
        Phone.waitFor("the award's card", () -> (Boolean) Phone.field(GameCanvas2.class, "cardShown"));
        assertEquals(23, Phone.screen());
        // Each award earned shows its own card, and each press of fire closes one.
        while ((Boolean) Phone.field(GameCanvas2.class, "cardShown"))
            Phone.press(Phone.FIRE);
        Phone.fire();
        assertEquals(2, GameCanvas2.screenState);
        boolean[] unlocked = (boolean[]) Phone.field(GameCanvas2.class, "badgeUnlocked");
        assertTrue("reach the semi-final", unlocked[3]);
        assertTrue("reach the final", unlocked[4]);
        assertTrue("win the tournament", unlocked[5]);
        assertTrue("win by two goals", unlocked[7]);
    }
}
