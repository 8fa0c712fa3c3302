/*
 * Plays a whole eight-player tournament from its bracket. Each pass of the loop takes one match
 * from the face-off to its result and checks that the winner moves to the next slot of the lineup.
 * Matches between two computers get a made-up result at once. The human's match is forced to a 1-1
 * draw, goes to penalties and is rigged so the computer wins the series. After that loss only
 * computers remain, and the game goes to state 11 and then back to the menus.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TournamentTest {
    static boolean[] ready() {
        // Despite the name, the flags tell which sides the computer plays.
        return (boolean[]) Phone.field(RaceGame.class, "sideComputer");
    }

    static int human() {
        // If the computer plays side 0, the human is side 1.
        return ready()[0] ? 1 : 0;
    }

    @Test
    public void computersGetMadeUpResultsADrawGoesToPenaltiesAndOnlyComputersAreLeft() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame(1);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("the bracket", 8, RaceGame.state);
        int[] lineup = Phone.ints("lineup");
        // The first eight slots of the lineup are the first-round players; winners fill the slots
        // from 8 on.
        int[] seeded = Arrays.copyOf(lineup, 8);
        Arrays.sort(seeded);
        assertArrayEquals("all eight in the first round", new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, seeded);

        boolean drawn = false;
        while (RaceGame.state == 8) {
            int stage = Phone.game("stage");
            Phone.fire();
            assertEquals("face-off", 4, RaceGame.state);
            if (ready()[0] && ready()[1]) {
                Phone.fire();
                int[] score = Phone.ints("sideScore");
                assertNotEquals("a made-up result has a winner", score[0], score[1]);
            } else {
                Phone.kickOff();
                int human = human();
                Phone.fullTime(1, 1);
                assertEquals("a draw goes to penalties", 10, RaceGame.state);
                drawn = true;
                // the last of ten kicks, the computer three goals ahead
                Phone.setField(RaceGame.class, "roundCount", 9);
                Phone.ints("sideWins")[human] = 0;
                Phone.ints("sideWins")[1 - human] = 3;
                // Goals level at 0-3 after the last of ten kicks end the series, as
                // PenaltyRulesTest shows.
                Phone.finishSeries(human);
                Phone.waitFor("the result", () -> RaceGame.state == 7);
                assertTrue("the computer won the series", Phone.ints("sideScore")[1 - human] > Phone.ints("sideScore")[human]);
            }
            assertEquals("the result", 7, RaceGame.state);
            // Match stage pairs lineup[2 * stage] and lineup[2 * stage + 1]; for stage 0 that is
            // slots 0 and 1, and the winner goes to slot 8. It is read before fire moves on.
            int winner = Phone.ints("sideScore")[0] > Phone.ints("sideScore")[1] ? lineup[2 * stage] : lineup[2 * stage + 1];
            Phone.fire();
            assertEquals("the winner goes on", winner, lineup[8 + stage]);
        }
        assertTrue(drawn);
        assertEquals("only computer players are left", 11, RaceGame.state);
        Phone.fire();
        assertEquals(2, GameCanvas2.screenState);
    }
}
