public final class GameLoop extends Thread {
    public GameLoop(GameCanvas2 screen) {
        this.screen = screen;
    }

    public final void run() {
        this.lastFrameTime = System.currentTimeMillis() - 100L;
        while (GameCanvas2.running) {
            if (this.screen.isShown()) {
                // Sleeps out the rest of a 66 ms frame, at least 1 ms
                this.lastFrameTime = System.currentTimeMillis() - this.lastFrameTime;
                try {
                    sleep(66L - this.lastFrameTime > 1L ? 66L - this.lastFrameTime : 1L);
                } catch (InterruptedException e) {
                }
                this.lastFrameTime = System.currentTimeMillis();
                this.screen.needsRedraw = true;
                if (GameCanvas2.screenState == 3 || GameCanvas2.screenState == 2) {
                    if (GameCanvas2.overlayDirty) {
                        this.screen.update();
                        GameCanvas2.overlayDirty = false;
                    }
                    this.screen.checkInput();
                    if (GameCanvas2.aiPending) {
                        GameCanvas2.releaseKey();
                        GameCanvas2.aiPending = false;
                    }
                } else if (GameCanvas2.screenState == 1) {
                    GameCanvas2.loadRecordState(GameCanvas2.introTicks);
                    if (++GameCanvas2.introTicks > 10) {
                        GameCanvas2.setState((byte) 2);
                    }
                    GameCanvas2.overlayDirty = false;
                    GameCanvas2.aiPending = false;
                } else if (GameCanvas2.screenState == 0) {
                    short delay = GameCanvas2.frameDelays[GameCanvas2.frameIndex];
                    if (System.currentTimeMillis() - GameCanvas2.stateTimeMillis > delay) {
                        GameCanvas2.frameIndex++;
                        GameCanvas2.stateTimeMillis = System.currentTimeMillis();
                    }
                    if (GameCanvas2.frameIndex >= GameCanvas2.frameCount) {
                        GameCanvas2.finishIntro();
                        GameCanvas2.setState((byte) 1);
                        GameCanvas2.overlayDirty = false;
                        GameCanvas2.aiPending = false;
                    }
                }
                if (GameCanvas2.screenState != -1) {
                    this.screen.repaint();
                    this.screen.serviceRepaints();
                }
                continue;
            }
            if (this.screen.needsRedraw) {
                this.screen.handleHidden();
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
