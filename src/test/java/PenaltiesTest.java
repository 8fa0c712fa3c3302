/*
 * Plays a penalty series in mode 2. The human shoots first from entity 0 on the spot, and entity 5
 * keeps goal on the line. Every other cap is placed off the field. After one human kick, the
 * computer kicks while the human keeps goal. roundCount and sideWins are then set near the end of
 * the series, so finishSeries must decide it for the human.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PenaltiesTest {
    @Test
    public void shooterAgainstKeeperSidesAlternateUntilTheSeriesIsDecided() throws Exception {
        Phone.startToMainMenu();
        Phone.newGame(2);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the series", () -> RaceGame.state == 10);
        assertEquals("the human shoots first", 0, Phone.game("selectedIndex"));
        assertEquals(0, Phone.game("shootoutPhase"));
        int[] posX = Phone.ints("posX"), posY = Phone.ints("posY");
        assertEquals("the shooter on the spot", 0, posY[0]);
        assertEquals("the keeper on the goal line", 229376 - 16384, posY[5]);
        for (int i = 1; i < 10; i++)
            if (i != 5)
                assertEquals("the others off the field", -458752, posX[i]);

        Phone.press(Phone.FIRE);
        // roundCount counts finished kicks, so 1 and then 2 mark the end of each kick.
        Phone.play("the kick to end", () -> Phone.game("roundCount") == 1);
        Phone.play("the computer's kick, the human keeping goal",
                () -> Phone.game("shootoutPhase") == 1 && Phone.game("selectedIndex") == 0);
        // Entity 5, the keeper before, is now the computer's shooter.
        assertTrue("the computer's shooter moved", Phone.ints("velY")[5] != 0 || Phone.ints("posY")[5] != 0);
        int angle = Phone.ints("angle")[0];
        Phone.hold(Phone.RIGHT, 3);
        assertNotEquals(angle, Phone.ints("angle")[0]);
        Phone.press(Phone.FIRE);
        Phone.play("the second kick to end", () -> Phone.game("roundCount") == 2);
        assertEquals("the sides alternate", 0, Phone.game("selectedIndex"));
        assertEquals(10, RaceGame.state);

        // With round 9 and a 4 to 0 lead set, finishing the series must leave side 0 with the
        // higher score.
        Phone.setField(RaceGame.class, "roundCount", 9);
        Phone.ints("sideWins")[0] = 4;
        Phone.ints("sideWins")[1] = 0;
        Phone.finishSeries(0);
        Phone.waitFor("the result", () -> RaceGame.state == 7);
        assertTrue("the human won the series", Phone.ints("sideScore")[0] > Phone.ints("sideScore")[1]);
        Phone.fire();
        assertEquals(2, GameCanvas2.screenState);
    }
}
