/*
 * Drives RaceGame's physics and match steps directly through Phone.call, writing positions and
 * velocities into the game's own arrays. It checks collisions, wall bounces, goals and the
 * computer's shot search. start fetches the arrays once. kickOffField resets a two-human,
 * fifteen-entity field before each test, and place overwrites one entity, so every test begins
 * from the same layout.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the match, run on RaceGame's own fields while the MIDlet waits in its menus. */
public class MatchRulesTest {
    static final int BALL = 14;
    /**
     * Fetched once in start and shared by every test; entity 14 is the ball.
     */
    static int[] posX, posY, velX, velY, mass, score;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        posX = Phone.ints("posX");
        posY = Phone.ints("posY");
        velX = Phone.ints("velX");
        velY = Phone.ints("velY");
        mass = Phone.ints("mass");
        score = Phone.ints("sideScore");
    }

    @Before
    public void kickOffField() {
        // State, entity count, pitch, teams and sides are all set before resetField so it lays out
        // the same kick-off each time.
        RaceGame.state = 0;
        Phone.setField(RaceGame.class, "entityCount", 15);
        Phone.setField(RaceGame.class, "pitchId", 0);
        Phone.setField(RaceGame.class, "sideTeam", new int[] { 0, 1 });
        Phone.setField(RaceGame.class, "sideComputer", new boolean[] { false, false });
        score[0] = score[1] = 0;
        Phone.call(RaceGame.class, "resetField", false);
    }

    static void physics(int steps) {
        for (int n = 0; n < steps; n++)
            Phone.call(RaceGame.class, "updatePhysics");
    }

    static void place(int entity, int x, int y, int vx, int vy) {
        posX[entity] = x;
        posY[entity] = y;
        velX[entity] = vx;
        velY[entity] = vy;
    }

    @Test
    public void aStruckCapHitsTheBallAndBothMoveOn() {
        // Cap 0 starts 60000 below the resting ball and moves 20000 a step, so contact comes
        // within the four steps.
        place(0, 100000, -60000, 0, 20000);
        place(BALL, 100000, 0, 0, 0);
        physics(4);
        assertTrue("the ball was hit upwards", velY[BALL] > 0);
        assertTrue(posY[BALL] > 0);
        assertTrue("the cap lost speed", velY[0] < 20000);
    }

    @Test
    public void wallsBounceTheCapsBack() {
        // Cap 1 is sent at the right wall, then from the mirrored spot at the left one.
        place(1, 150000, 30000, 30000, 0);
        physics(3);
        assertTrue(velX[1] < 0);
        assertTrue(posX[1] <= 180224 - 16384);
        place(1, -150000, 30000, -30000, 0);
        physics(3);
        assertTrue(velX[1] > 0);
    }

    @Test
    public void aBallBetweenThePostsIsAGoalForTheSideAttackingThatEnd() {
        place(BALL, 0, 200000, 0, 30000);
        physics(3);
        assertEquals("the ball stays in the goal", 100, mass[BALL]);
        // The top goal counts for side 1 and the bottom one for side 0; the side that conceded, 0
        // here, gets selectedIndex.
        assertEquals("team 1 attacks the top goal", 1, score[1]);
        assertEquals(0, score[0]);
        assertEquals("the side that let it in kicks off", 0, Phone.game("selectedIndex"));

        // Called directly to reset between the two halves of this test, since @Before runs only
        // once per test.
        kickOffField();
        place(BALL, 0, -200000, 0, -30000);
        physics(3);
        assertEquals(1, score[0]);
        assertEquals(0, score[1]);
    }

    @Test
    public void aBallBesideThePostsBouncesOffTheLine() {
        // At x 150000 the ball is beside the posts at the same height, so the line reflects it
        // instead of scoring.
        place(BALL, 150000, 200000, 0, 30000);
        physics(3);
        assertNotEquals(100, mass[BALL]);
        assertTrue(velY[BALL] < 0);
        assertEquals(0, score[0] + score[1]);
    }

    @Test
    public void theComputerFindsAShotIntoTheGoalAndTakesIt() {
        // Side 1 is the computer and has the turn; the timers and halves are zeroed so the search
        // starts at the beginning of a half.
        Phone.setField(RaceGame.class, "sideComputer", new boolean[] { false, true });
        Phone.setField(RaceGame.class, "selectedIndex", 1);
        Phone.setField(RaceGame.class, "aimSkill", 2);
        Phone.setField(RaceGame.class, "elapsedTicks", 0);
        Phone.setField(RaceGame.class, "idleTicks", 0);
        Phone.setField(RaceGame.class, "halvesPlayed", 0);
        // Caps 0 to 4 and 6 to 9 are spread over the lower half, leaving cap 5 just below the ball
        // with a line up the field.
        for (int i = 0; i < 5; i++)
            place(i, -150000 + 75000 * i, -210000, 0, 0);
        int[] others = { 6, 7, 8, 9 };
        for (int i = 0; i < 4; i++)
            place(others[i], -150000 + 100000 * i, -120000, 0, 0);
        place(5, 0, 140000, 0, 0);
        place(BALL, 0, 175000, 0, 0);
        Phone.setField(RaceGame.class, "subMode", 0);
        Phone.setField(RaceGame.class, "pathStep", 0);
        // subMode 0 and pathStep 0 restart the search; one updateMatch tries one shot, and
        // bestDistance -1 marks a scoring one.
        Phone.call(RaceGame.class, "updateMatch");
        assertEquals("the first shot tried scores and ends the search", -1, Phone.game("bestDistance"));
        for (int n = 1; n < 15; n++)
            Phone.call(RaceGame.class, "updateMatch");
        assertEquals("a shot into the goal was found", -1, Phone.game("bestDistance"));
        int shooter = Phone.game("activeEntity");
        assertEquals("it is the one taken", 5, shooter);
        assertEquals(-1, Phone.game("initialOffset"));
        // The search tries shots without moving the real ball, so its position and velocity are
        // unchanged.
        assertEquals("the dry runs moved nothing", 175000, posY[BALL]);
        assertEquals(0, velY[BALL]);
        // Bounded loops, so a search that never shoots fails the assertions rather than hanging.
        for (int n = 0; n < 12 && RaceGame.subMode != 2; n++)
            Phone.call(RaceGame.class, "updateMatch");
        assertEquals("it shoots", 2, RaceGame.subMode);
        assertTrue(velY[shooter] > 0);
        for (int n = 0; n < 40 && RaceGame.subMode == 2; n++)
            Phone.call(RaceGame.class, "updateMatch");
        assertEquals(1, score[1]);
        assertEquals("the goal is shown", 3, RaceGame.subMode);
        assertEquals(77, Phone.game("messageId"));
    }
}
