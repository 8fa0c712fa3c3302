import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless mode in this JVM and presses its keys as a player would. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet with the JAD's properties, changed by the given "Name: value" lines. */
    static void start(String... properties) throws Exception {
        // The kapsle.jad system property chooses the JAD; without it, target/Kapsle.jad is read.
        String jad = new String(Files.readAllBytes(Paths.get(System.getProperty("kapsle.jad", "target/Kapsle.jad"))), "UTF-8");
        for (String p : properties) {
            // The name keeps its colon, so only lines of exactly that property are removed; the
            // given line is then appended at the end.
            String name = p.substring(0, p.indexOf(':') + 1);
            jad = jad.replaceAll("(?m)^" + name + ".*\\n", "") + p + "\n";
        }
        Path file = Files.createTempFile("kapsle", ".jad");
        Files.write(file, jad.getBytes("UTF-8"));
        // The 208 x 208 screen matches the size pixels() paints. The system class loader makes the
        // statics the tests read the ones the running MIDlet sets.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "208", "208", "--propertiesjad", file.toString(), "BP" });
        // Nothing can be pressed until the canvas instance exists.
        waitFor("the MIDlet", () -> GameCanvas2.instance != null);
    }

    /** Starts the MIDlet and waits for the first screen after the loading bar. */
    static void startToMenu(String... properties) throws Exception {
        start(properties);
        waitFor("the menus", () -> GameCanvas2.screenState == 2);
    }

    /** Starts the MIDlet and answers the first start's questions: English, music off. */
    static void startToMainMenu(String... properties) throws Exception {
        startToMenu(properties);
        // DOWN and FIRE choose English; RIGHT_SOFT answers no to music, where FIRE would turn it
        // on.
        press(DOWN, FIRE, RIGHT_SOFT);
    }

    /** From the main menu, a new game of the mode (0 match, 1 tournament, 2 penalties): its first screen. */
    static void newGame(int mode) {
        // Item 1 of the main menu leads to the modes, and the mode is counted in DOWN presses from
        // the top.
        while (selected() != 1)
            press(DOWN);
        press(FIRE);
        for (int n = 0; n < mode; n++)
            press(DOWN);
        press(FIRE);
        // A saved game brings up screen 21 instead, and the caller has to answer it.
        waitFor("the game, or the question over a saved one", () -> GameCanvas2.screenState == 3 || screen() == 21);
    }

    /** Closes the cards of awards just earned, then presses fire. */
    static void fire() {
        // Two frames give a card earned by the last action time to appear before cardShown is
        // read.
        frames(2);
        while ((Boolean) field(GameCanvas2.class, "cardShown"))
            press(FIRE);
        press(FIRE);
    }

    /** From the face-off, the formations, the coin toss and the kick-off into a match. */
    static void kickOff() {
        fire();
        // Each fire moves on one screen, and state 5 may take more than one.
        while (RaceGame.state == 5)
            fire();
        waitFor("the coin toss", () -> RaceGame.state == 6 && game("tick") > 10);
        fire();
        waitForSubMode(4);
        fire();
    }

    /**
     * Lets the match run until the condition holds, pressing fire where it waits for the player to go on:
     * a goal, the kick-off, or a goal in the penalty series.
     */
    static void play(String what, BooleanSupplier condition) {
        // 30 s, longer than waitFor's 20 s, since a match runs in real time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // Fire is pressed only at a goal or kick-off in a match, or after a goal in the series
            // (phase 3); every other moment is left to run.
            if (GameCanvas2.screenState == 3 && (RaceGame.state == 0 && (RaceGame.subMode == 3 || RaceGame.subMode == 4)
                    || RaceGame.state == 10 && game("shootoutPhase") == 3))
                press(FIRE);
            sleep(10);
        }
    }

    /** Lets the match run to the given side's turn to choose a cap. */
    static void playTo(int side) {
        play("side " + side + "'s turn", () -> RaceGame.subMode == 0 && game("selectedIndex") == side);
    }

    /** Plays the human's part of a penalty series to its end: each kick as it stands, and fire after a goal. */
    static void finishSeries(int human) {
        while (RaceGame.state == 10) {
            int phase = game("shootoutPhase");
            // In phases 0 and 1 the human fires only on its own kick; after a goal (phase 3) fire
            // is always needed.
            if (phase == 3 || phase < 2 && game("selectedIndex") == human)
                press(FIRE);
            frames(1);
        }
    }

    /** Ends the running match with the given score. */
    static void fullTime(int score0, int score1) {
        int half = game("halfDuration");
        // One half played and elapsed one tick short of two halves lets the match reach full time
        // with the score set here, e.g. half 600 gives 1199.
        setField(RaceGame.class, "halvesPlayed", 1);
        ints("sideScore")[0] = score0;
        ints("sideScore")[1] = score1;
        setField(RaceGame.class, "elapsedTicks", 2 * half - 1);
        // A draw leads to the penalty series (state 10) rather than to the result (state 7).
        play("full time", () -> RaceGame.state == 7 || RaceGame.state == 10);
    }

    /** Waits for the match to show the given sub-mode (0 choose a cap, 1 aim, 2 moving, 3 goal, 4 kick-off, 5 half time). */
    static void waitForSubMode(int subMode) {
        // State 0 is a match, 10 the penalty series.
        waitFor("sub-mode " + subMode, () -> RaceGame.subMode == subMode && (RaceGame.state == 0 || RaceGame.state == 10));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, each handled by the game loop before the next. */
    static void press(int code) {
        hold(code, 2);
    }

    /** Presses a key, keeps it down for the given frames, and releases it. */
    static void hold(int code, int frames) {
        GameCanvas2.instance.keyPressed(code);
        // keyPending clears once the game loop takes the press; without this wait the release
        // could reach it first.
        waitFor("the key press", () -> !GameCanvas2.keyPending);
        // 70 ms is taken as one frame, as in frames().
        sleep(frames * 70L);
        GameCanvas2.instance.keyReleased(code);
        waitFor("the key release", () -> !GameCanvas2.releasePending);
        frames(1);
    }

    /** Presses and releases a key that ends the game loop, so no release is waited for. */
    static void pressLast(int code) {
        GameCanvas2.instance.keyPressed(code);
        waitFor("the key press", () -> !GameCanvas2.keyPending);
        // This key ends the loop, so releasePending would never clear and the release is sent
        // without a wait.
        frames(2);
        GameCanvas2.instance.keyReleased(code);
    }

    static void press(int... codes) {
        for (int code : codes)
            press(code);
    }

    /** Waits for the game loop to run the given number of frames. */
    static void frames(int count) {
        // Frames are timed rather than counted, at an assumed 70 ms each.
        sleep(count * 70L);
    }

    static Object field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // Only static fields declared on the given class itself can be read, since get takes
            // null.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void setField(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Class<?> type, String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : type.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int[] ints(String name) {
        return (int[]) field(RaceGame.class, name);
    }

    static int game(String name) {
        // Any numeric field is read as an int, so byte and short fields work as well.
        return ((Number) field(RaceGame.class, name)).intValue();
    }

    /** The screen on top of the menu stack. */
    static int screen() {
        short[] stack = (short[]) field(GameCanvas2.class, "stack");
        // The top of the stack is at stackSize - 1.
        return stack[((Number) field(GameCanvas2.class, "stackSize")).intValue() - 1];
    }

    /** A screen index that p0 names, such as resumeIndex. */
    static int index(String name) {
        return ((Number) field(GameCanvas2.class, name)).intValue();
    }

    static int selected() {
        return ((short[]) field(GameCanvas2.class, "itemSelected"))[screen()];
    }

    /** Paints the canvas as the phone would and returns its 208 x 208 pixels. */
    static int[] pixels() {
        Image image = Image.createImage(208, 208);
        // The canvas is locked while painting, so this paint doesn't interleave with code that
        // holds the same lock.
        synchronized (GameCanvas2.instance) {
            GameCanvas2.instance.paint(image.getGraphics());
        }
        int[] rgb = new int[208 * 208];
        image.getRGB(rgb, 0, 208, 0, 0, 208, 208);
        return rgb;
    }
}
