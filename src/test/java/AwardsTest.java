/*
 * Checks the award rules through GameCanvas2.awardBadge. Badge 12 needs twenty calls before its
 * card opens. Badge 13 needs every card value from 0 to 19, and repeats do not count. Badge 15
 * unlocks once badges 0 to 14 are earned. Whether a card shows, the unlocked flags and the point
 * total are private, so they are read through Phone.field. The run ends on the awards screen,
 * whose list must scroll and redraw.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AwardsTest {
    static final int CARD = 23, AWARDS = 8;

    static boolean cardOpen() {
        return (Boolean) Phone.field(GameCanvas2.class, "cardShown");
    }

    static boolean[] unlocked() {
        return (boolean[]) Phone.field(GameCanvas2.class, "badgeUnlocked");
    }

    static int points() {
        return ((int[]) Phone.field(GameCanvas2.class, "playerPoints"))[0];
    }

    @Test
    public void awardsAreEarnedByTheirRulesShownOnACardAndAddedUpOnTheAwardsScreen() throws Exception {
        Phone.startToMainMenu();
        // -1 is the total before any badge is earned.
        assertEquals("no points yet", -1, points());

        // Nineteen calls, one short of the count that opens the card.
        for (int win = 1; win < 20; win++)
            GameCanvas2.awardBadge(12, 1);
        Phone.frames(3);
        assertFalse("19 wins are not enough", cardOpen() || unlocked()[12]);
        GameCanvas2.awardBadge(12, 1);
        Phone.waitFor("the card", AwardsTest::cardOpen);
        assertEquals(CARD, Phone.screen());
        // The card's text id is 79 plus the badge number.
        assertEquals("its text", 79 + 12, ((short[][]) Phone.field(GameCanvas2.class, "itemIds"))[CARD][2]);
        Phone.press(Phone.FIRE);
        assertFalse("fire closes it", cardOpen());
        assertEquals(300, points());

        for (int card = 0; card < 19; card++)
            GameCanvas2.awardBadge(13, card);
        // A repeated value adds nothing; only value 19, still missing, completes the set.
        GameCanvas2.awardBadge(13, 3);
        Phone.frames(3);
        assertFalse("one cap is missing", unlocked()[13]);
        GameCanvas2.awardBadge(13, 19);
        Phone.waitFor("the card", AwardsTest::cardOpen);
        Phone.press(Phone.FIRE);
        assertTrue(unlocked()[13]);

        for (int badge = 0; badge < 12; badge++)
            GameCanvas2.awardBadge(badge, 0);
        GameCanvas2.awardBadge(14, 0);
        int cards = 0;
        Phone.frames(2);
        // Each award shows its own card, and fire closes one so the next can open a frame later;
        // the loop counts them.
        while (cardOpen()) {
            cards++;
            Phone.press(Phone.FIRE);
            Phone.frames(1);
        }
        assertEquals("13 awards, then the one for all of them", 14, cards);
        assertTrue(unlocked()[15]);
        assertEquals("every award's points", 3500, points());

        // The fourth main-menu row opens the awards screen.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(AWARDS, Phone.screen());
        int[] before = Phone.pixels();
        Phone.hold(Phone.DOWN, 10);
        assertTrue("the list scrolls", ((short[]) Phone.field(GameCanvas2.class, "itemScroll"))[AWARDS] < 0);
        assertFalse(java.util.Arrays.equals(before, Phone.pixels()));
    }
}
