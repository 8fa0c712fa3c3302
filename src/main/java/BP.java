/*
 * MIDlet that builds the game canvas and shows it as soon as it is constructed, stops the music
 * when paused during screen states 2 or 3, and on destruction asks the platform to open the chosen
 * link.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BP extends MIDlet {
    public BP() {
        this.display = Display.getDisplay(this);
        this.screen = new GameCanvas2(this);
        this.display.setCurrent(screen);
    }

    public final void startApp() {}

    public final void pauseApp() {
        if (this.screen != null && (GameCanvas2.screenState == 3 ||
                GameCanvas2.screenState == 2)) {
            GameCanvas2.stopMusic();
        }
    }

    public final void destroyApp(boolean unconditional) {
        // Opens the selected link when the user chose to leave through it
        if (GameCanvas2.wapRequested) {
            try {
                // A failed platform request is ignored and destruction goes on.
                platformRequest(new StringBuffer().append("http://").append(GameCanvas2.wapUrls[GameCanvas2.linkIndex]).toString());
            } catch (Exception e) {
            }
        }
    }

    private Display display;

    private GameCanvas2 screen = null;
}
