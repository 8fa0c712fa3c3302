import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSplashLoadingLanguagesSoundQuestionAndMenu() throws Exception {
        Phone.start();
        Phone.shot("00-splash");
        Phone.waitFor("loading", () -> GameCanvas2.screenState == 1);
        Phone.shot("01-loading");
        Phone.waitFor("menus", () -> GameCanvas2.screenState == 2);
        Phone.frames(2);
        Phone.shot("02-language");
        System.out.println("screen " + Phone.screen());
    }
}
