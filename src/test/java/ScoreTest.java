/*
 * Drives the score upload end to end against a local ScoreServer whose address is put into the
 * JAD. With no points the awards screen offers nothing to send. After an award it leads to the
 * name entry, where the default name is cleared and a new one is typed by multi-tap. The first
 * send reaches the server; after the server is stopped, the next send with the kept name fails.
 */
import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.Test;

public class ScoreTest {
    /**
     * Screen indices as Phone.screen() reports them from the top of the menu stack.
     */
    static final int AWARDS = 8, NAME = 9, SENDING = 16, SENT = 7, NOT_SENT = 19;

    static String typed() {
        return Phone.field(GameCanvas2.class, "inputText").toString();
    }

    @Test
    public void aNameIsEnteredAndTheScoreSentOrNotSent() throws Exception {
        // Port 0 lets the server take any free port, which port() reads back for the Score-URL
        // line that replaces the JAD's own.
        ScoreServer server = new ScoreServer(0);
        Phone.startToMainMenu("Score-URL: http://localhost:" + server.port() + "/score");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(AWARDS, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals("no points, nothing to send", AWARDS, Phone.screen());
        // The badge supplies the points the first fire press lacked, so the same press now leads
        // on.
        GameCanvas2.awardBadge(9, 0);
        Phone.waitFor("the card", () -> (Boolean) Phone.field(GameCanvas2.class, "cardShown"));
        // The first press closes the award's card, the second goes from the awards screen to the
        // name entry.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(NAME, Phone.screen());
        assertEquals("PLAYER", typed());
        // One press of the right soft key per letter clears the six letters of PLAYER.
        for (int n = 0; n < 6; n++)
            Phone.press(Phone.RIGHT_SOFT);
        assertEquals("", typed());
        // Multi-tap on the keypad: one press of 5 gives J, and the 14-frame pause commits it so
        // the next presses of 5 start a new letter; three presses give L, then 2 gives A.
        Phone.press('5');
        Phone.frames(14);
        Phone.press('5', '5', '5');
        Phone.frames(14);
        Phone.press('2');
        assertEquals("JLA", typed());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the reply", () -> Phone.screen() != SENDING);
        assertEquals(SENT, Phone.screen());
        assertEquals(Collections.singletonList("MAXX/R/JLA/Kapsle/200"), server.received());

        // With the server gone, the same send must end on the failure screen.
        server.stop();
        Phone.press(Phone.FIRE);
        assertEquals(Phone.index("resumeIndex"), Phone.screen());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("the name is kept", "JLA", typed());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the reply", () -> Phone.screen() != SENDING);
        assertEquals("no server", NOT_SENT, Phone.screen());
    }
}
