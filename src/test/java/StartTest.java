/*
 * Follows a first start screen by screen, using Phone.start rather than the helpers that skip
 * ahead. It goes from the splash, through the loading bar and the language list, to the sound
 * question and then the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsSplashLoadingLanguagesSoundQuestionThenMainMenu() throws Exception {
        Phone.start();
        assertEquals("splash screen", 0, GameCanvas2.screenState);
        Phone.waitFor("the loading bar", () -> GameCanvas2.screenState == 1);
        // By the time the loading bar shows, the splash index has run through all the splash
        // screens.
        assertEquals("every splash screen was shown", GameCanvas2.bgCount, GameCanvas2.bgIndex);
        Phone.waitFor("the menus", () -> GameCanvas2.screenState == 2);
        assertTrue(GameCanvas2.loadProgress > 10);

        assertEquals("language list", Phone.index("startLanguageList"), Phone.screen());
        assertEquals(2, ((short[]) Phone.field(GameCanvas2.class, "itemSlots"))[Phone.screen()]);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("English", 1, GameCanvas2.languageIndex);

        assertEquals("sound question", Phone.index("homeIndex"), Phone.screen());
        Phone.press(Phone.FIRE);
        // Fire on the first answer turns music on; startToMainMenu presses down first to turn it
        // off.
        assertEquals(true, Phone.field(GameCanvas2.class, "musicOn"));
        assertEquals("main menu", Phone.index("resumeIndex"), Phone.screen());
    }
}
