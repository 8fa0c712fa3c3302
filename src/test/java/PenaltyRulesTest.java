import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The penalty series' end rule: ten kicks, then sudden death in pairs, while the goals differ. */
public class PenaltyRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    /** Takes one more kick after the given number, with the goals so far, and tells whether the series goes on. */
    static boolean goesOn(int kicks, int wins0, int wins1) {
        // goesOn reports true only while state stays 10, so state is set to 10 before every call.
        RaceGame.state = 10;
        Phone.setField(RaceGame.class, "gameMode", 2);
        Phone.setField(RaceGame.class, "entityCount", 15);
        Phone.setField(RaceGame.class, "roundCount", kicks);
        Phone.ints("sideWins")[0] = wins0;
        Phone.ints("sideWins")[1] = wins1;
        // The scores are cleared so the asserts after a series that ended see only what its end
        // wrote into them.
        Phone.ints("sideScore")[0] = Phone.ints("sideScore")[1] = 0;
        Phone.call(RaceGame.class, "nextPenaltyRound");
        return RaceGame.state == 10;
    }

    @Test
    public void theSeriesEndsAfterTenKicksOrAPairOfSuddenDeathKicksWithTheGoalsApart() {
        assertTrue("before ten kicks it goes on, whatever the goals", goesOn(5, 3, 0));
        assertFalse("after ten kicks with the goals apart it ends", goesOn(9, 3, 2));
        assertEquals("the series' goals go to the result", 3, Phone.ints("sideScore")[0]);
        assertEquals(2, Phone.ints("sideScore")[1]);
        assertTrue("level after ten: sudden death", goesOn(9, 3, 3));
        // The count is taken before the kick, so 10 makes the kick the eleventh, the first of a
        // pair, and 4 to 3 goes on; from 11 the pair is complete.
        assertTrue("sudden death ends only after both sides kicked", goesOn(10, 4, 3));
        assertFalse(goesOn(11, 4, 3));
        assertTrue(goesOn(11, 4, 4));
    }
}
