/**
 * Drives the game on its own thread until gameRunning turns false, then destroys the MIDlet and
 * notifies the platform. While the canvas is shown it sleeps out a 66 ms frame, then acts on
 * screenState: states 2 and 3 handle a pending key press, update, then a pending release; state 1
 * runs load steps 0 to 10, then moves to state 2; state 0 advances bgIndex as each bgDurations
 * entry elapses and, at bgCount, calls releaseSplash and moves to state 1. Any state but -1 is
 * then repainted. While hidden it calls onHide if wasShown is set and polls every 500 ms.
 */
public final class GameLoop extends Thread {
    public GameLoop(GameCanvas2 screen) {
        this.screen = screen;
    }

    public final void run() {
        this.lastFrameTime = System.currentTimeMillis() - 100L;
        while (GameCanvas2.gameRunning) {
            if (this.screen.isShown()) {
                // Sleeps out the rest of a 66 ms frame, at least 1 ms
                this.lastFrameTime = System.currentTimeMillis() - this.lastFrameTime;
                try {
                    sleep(66L - this.lastFrameTime > 1L ? 66L - this.lastFrameTime : 1L);
                } catch (InterruptedException e) {
                }
                this.lastFrameTime = System.currentTimeMillis();
                this.screen.wasShown = true;
                if (GameCanvas2.screenState == 3 || GameCanvas2.screenState == 2) {
                    if (GameCanvas2.keyPending) {
                        this.screen.processKeyPress();
                        GameCanvas2.keyPending = false;
                    }
                    this.screen.update();
                    if (GameCanvas2.releasePending) {
                        GameCanvas2.processKeyRelease();
                        GameCanvas2.releasePending = false;
                    }
                } else if (GameCanvas2.screenState == 1) {
                    GameCanvas2.loadStep(GameCanvas2.loadProgress);
                    if (++GameCanvas2.loadProgress > 10) {
                        GameCanvas2.setState((byte) 2);
                    }
                    GameCanvas2.keyPending = false;
                    GameCanvas2.releasePending = false;
                } else if (GameCanvas2.screenState == 0) {
                    short delay = GameCanvas2.bgDurations[GameCanvas2.bgIndex];
                    if (System.currentTimeMillis() - GameCanvas2.stateTimeMillis > delay) {
                        GameCanvas2.bgIndex++;
                        GameCanvas2.stateTimeMillis = System.currentTimeMillis();
                    }
                    if (GameCanvas2.bgIndex >= GameCanvas2.bgCount) {
                        GameCanvas2.releaseSplash();
                        GameCanvas2.setState((byte) 1);
                        GameCanvas2.keyPending = false;
                        GameCanvas2.releasePending = false;
                    }
                }
                if (GameCanvas2.screenState != -1) {
                    this.screen.repaint();
                    this.screen.serviceRepaints();
                }
                continue;
            }
            if (this.screen.wasShown) {
                this.screen.onHide();
            }
            try {
                sleep(500L);
            } catch (InterruptedException e) {
            }
        }
        GameCanvas2.midlet.destroyApp(true);
        GameCanvas2.midlet.notifyDestroyed();
    }

    private long lastFrameTime;

    private final GameCanvas2 screen;
}
